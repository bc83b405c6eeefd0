/*
 * Reads app and device facts from the Context: the version name, the zone offset, a phone or
 * tablet label from the screen size class, the display size in pixels, and whether the active
 * network is connected. The version and window lookups return an empty string or null instead of
 * throwing.
 */
package guru.core.analytics.utils

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager

import java.util.TimeZone

object AndroidUtils {

    fun getAppVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * The default time zone's offset from UTC now, in milliseconds.
     */
    fun getZoneOffset(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis())

    fun getDeviceType(context: Context): String {
        // Masking keeps only the size class. LARGE and XLARGE give tablet; UNDEFINED, SMALL and
        // NORMAL give phone.
        val size = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) "tablet" else "phone"
    }

    fun getWindowHeight(context: Context): Int? = try {
        context.resources.displayMetrics.heightPixels
    } catch (e: Exception) {
        null
    }

    fun getWindowWidth(context: Context): Int? = try {
        context.resources.displayMetrics.widthPixels
    } catch (e: Exception) {
        null
    }

    /**
     * With no ConnectivityManager or no active network the answer is false.
     */
    @Suppress("DEPRECATION")
    fun isInternetAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.activeNetworkInfo?.isConnected == true
}
