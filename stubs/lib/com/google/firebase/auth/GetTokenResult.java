package com.google.firebase.auth;

/** Part of the Firebase Authentication stand-in: an ID token. */
public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
