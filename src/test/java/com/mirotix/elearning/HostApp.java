package com.mirotix.elearning;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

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
        newProcess();
        Robolectric.setupContentProvider(InitializationProvider.class);
        super.onCreate();
    }

    /** WorkManager, Remote Config and the process lifecycle start anew; process name and validated network as on a device. */
    private void newProcess() {
        getApplicationInfo().processName = getPackageName();
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        WorkManagerImpl wm = WorkManagerImpl.getInstance();
        if (wm != null) wm.cancelAllWork();
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        FirebaseRemoteConfig rc = ReflectionHelpers.getStaticField(FirebaseRemoteConfig.class, "instance");
        Thread poller = rc == null ? null : ReflectionHelpers.getField(rc, "poller");
        if (poller != null) poller.interrupt();
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        Object plo = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(plo, "startedCounter", 0);
        ReflectionHelpers.setField(plo, "resumedCounter", 0);
        ReflectionHelpers.setField(plo, "pauseSent", true);
        ReflectionHelpers.setField(plo, "stopSent", true);
        ReflectionHelpers.setField(plo, "registry", new LifecycleRegistry(ProcessLifecycleOwner.get()));
    }
}
