// Stand-in for the Firebase Remote Config client (com.google.firebase:firebase-config), which the registry does not serve.
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListener {
    void onUpdate(ConfigUpdate configUpdate);

    void onError(FirebaseRemoteConfigException error);
}
