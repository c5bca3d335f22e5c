// Stand-in for the Firebase Remote Config client (com.google.firebase:firebase-config), which the registry does not serve.
// The published values (the server's template) are the properties file named by the system
// property remoteconfig.published (absent: nothing published), read on every fetch.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    /** Last fetched values; the same object as active once activated. */
    private Map<String, String> fetched;
    private final List<ConfigUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private Thread poller;
    private boolean failing;

    private FirebaseRemoteConfig() {}

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) defaults.put(e.getKey(), String.valueOf(e.getValue()));
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        try {
            Map<String, String> m = published();
            synchronized (this) { fetched = m; }
        } catch (IOException e) {
            return Tasks.forException(new FirebaseRemoteConfigException("Fetch failed", e,
                    FirebaseRemoteConfigException.Code.UNKNOWN));
        }
        return activate();
    }

    /** Makes the last fetched values active; true when there were new ones. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null || fetched == active) return Tasks.forResult(false);
        active = fetched;
        return Tasks.forResult(true);
    }

    /** Active value, else the default, else "". */
    public synchronized String getString(String key) {
        String v = active.get(key);
        if (v == null) v = defaults.get(key);
        return v == null ? "" : v;
    }

    /**
     * Real-time updates: while a listener is registered, the published file is re-read every
     * second; a newly published change is fetched (not activated) and listeners get the keys
     * that differ from the active values.
     */
    public synchronized void addOnConfigUpdateListener(ConfigUpdateListener listener) {
        listeners.add(listener);
        if (poller != null) return;
        poller = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                    poll();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "remoteconfig-realtime");
        poller.setDaemon(true);
        poller.start();
    }

    private void poll() {
        Set<String> keys;
        try {
            Map<String, String> m = published();
            synchronized (this) {
                failing = false;
                if (m.equals(fetched)) return;
                fetched = m;
                keys = new HashSet<>(m.keySet());
                keys.addAll(active.keySet());
                keys.removeIf(k -> Objects.equals(m.get(k), active.get(k)));
            }
        } catch (IOException e) {
            if (failing) return;   // reported once per failing spell
            failing = true;
            FirebaseRemoteConfigException x = new FirebaseRemoteConfigException("Fetch failed", e,
                    FirebaseRemoteConfigException.Code.CONFIG_UPDATE_NOT_FETCHED);
            for (ConfigUpdateListener l : listeners) l.onError(x);
            return;
        }
        if (keys.isEmpty()) return;
        ConfigUpdate u = new ConfigUpdate(keys);
        for (ConfigUpdateListener l : listeners) l.onUpdate(u);
    }

    private static Map<String, String> published() throws IOException {
        Map<String, String> m = new HashMap<>();
        String path = System.getProperty("remoteconfig.published");
        if (path == null) return m;
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        for (String k : p.stringPropertyNames()) m.put(k, p.getProperty(k));
        return m;
    }
}
