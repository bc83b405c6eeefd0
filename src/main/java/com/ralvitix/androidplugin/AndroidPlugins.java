package com.ralvitix.androidplugin;

import android.os.Environment;
import android.os.StatFs;

public class AndroidPlugins {
	
	 /**
	  * Returns the free megabytes on the data partition, rounded down. On any failure it returns
	  * 1024 instead, so the initial -1 is never returned.
	  */
	 public static long GetFreeDiskSpaceMB()
	 {
		 long availableSpace = -1L;
		   try
	        {
	            //stats for the data partition
	            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

	            // get the available number of bytes(Free Space).
	            long rootDirDataSize = stat.getAvailableBytes();

	            //convert availableSpace to MB.
	            availableSpace = rootDirDataSize / 1048576L;
	        }
	        catch (Throwable e)
	        {
	            System.out.println("Exception :" + e.getStackTrace());
	            return 1024L;
	        }
	        return availableSpace;
	 }
	 
}
