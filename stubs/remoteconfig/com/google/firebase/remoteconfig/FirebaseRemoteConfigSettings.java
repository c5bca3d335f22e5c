// Stand-in for the Firebase Remote Config client (com.google.firebase:firebase-config), which the registry does not serve.
package com.google.firebase.remoteconfig;

/** Accepted and not used: the stand-in reads a local file, so fetches are never throttled. */
public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {}

    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) { return this; }

        public FirebaseRemoteConfigSettings build() { return new FirebaseRemoteConfigSettings(); }
    }
}
