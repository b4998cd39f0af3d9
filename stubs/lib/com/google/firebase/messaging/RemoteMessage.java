package com.google.firebase.messaging;

import java.util.Map;

/** Part of the Firebase Cloud Messaging stand-in: a push message's data map. */
public class RemoteMessage {

    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
