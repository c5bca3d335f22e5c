package com.mirotix.elearning;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

import edulink.stub.FakeAndroidKeyStore;

/**
 * The device's part that Robolectric, the app's host here, leaves undone: the manifest's startup
 * provider (WorkManager, process lifecycle) created before App.onCreate, and an AndroidKeyStore.
 * Each test's app start is a new process, so the app's singletons start empty as on a device.
 */
public class HostApp extends App {
    @Override
    public void onCreate() {
        try {
            TestHost.restart();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        FakeAndroidKeyStore.install();
        Robolectric.setupContentProvider(InitializationProvider.class);
        super.onCreate();
    }
}
