package com.ralvitix.host;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleInitializer;
import androidx.startup.HostStartup;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

/**
 * Stand-in for the Unity game's application process: it does what the game's merged manifest
 * does at start, initializing ProcessLifecycleOwner and WorkManager (the test WorkManager of
 * androidx.work:work-testing). Named in robolectric.properties.
 */
public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HostStartup.initialize(this, ProcessLifecycleInitializer.class);
        // Once a process, as the app would; Robolectric makes an Application for each test.
        if (!WorkManager.isInitialized()) {
            WorkManagerTestInitHelper.initializeTestWorkManager(this,
                    new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        }
    }
}
