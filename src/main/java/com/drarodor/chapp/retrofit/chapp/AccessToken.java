package com.drarodor.chapp.retrofit.chapp;

/**
 * The current Firebase ID token, sent to the backend as X-Authorization-Firebase.
 */
public enum AccessToken {
    INSTANCE;

    private volatile String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
