package com.google.firebase.iid;

import java.util.UUID;

/** Stand-in for Firebase Instance ID (push needs Google's servers): one token per install. */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = "iid-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
