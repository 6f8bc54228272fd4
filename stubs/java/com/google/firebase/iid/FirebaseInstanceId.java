package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance ID (not served): holds the push token the platform last
 * delivered (through FirebaseInstanceIdService); null until one arrives.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private volatile String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }
}
