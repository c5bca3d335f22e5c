// Stand-in for the Firebase Remote Config client (com.google.firebase:firebase-config), which the registry does not serve.
package com.google.firebase.remoteconfig;

import java.util.Set;

/** Keys whose published values differ from the active ones. */
public final class ConfigUpdate {
    private final Set<String> keys;

    ConfigUpdate(Set<String> keys) { this.keys = keys; }

    public Set<String> getUpdatedKeys() { return keys; }
}
