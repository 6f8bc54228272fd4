package com.google.firebase.remoteconfig;

/**
 * Stand-in for a Firebase Remote Config value (not served): the text of a key and where it came
 * from (FirebaseRemoteConfig.VALUE_SOURCE_*).
 */
public class FirebaseRemoteConfigValue {
    final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public int getSource() {
        return source;
    }
}
