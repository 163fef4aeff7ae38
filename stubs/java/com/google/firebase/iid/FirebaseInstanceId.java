/*
 * STAND-IN for Firebase's instance id (com.google.firebase.iid.FirebaseInstanceId), which is not
 * part of this build. getToken() returns an instance token made once per process from a random
 * UUID; no Firebase service is contacted.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String token;

    private FirebaseInstanceId() {
        token = UUID.randomUUID().toString();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * The token is never null here, unlike Firebase's getToken, which may return null.
     */
    public String getToken() {
        return token;
    }
}
