// Stand-in for the Firebase Remote Config client (com.google.firebase:firebase-config), which the registry does not serve.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigException extends Exception {
    public enum Code { UNKNOWN, CONFIG_UPDATE_NOT_FETCHED }

    private final Code code;

    public FirebaseRemoteConfigException(String message, Throwable cause, Code code) {
        super(message, cause);
        this.code = code;
    }

    public Code getCode() { return code; }
}
