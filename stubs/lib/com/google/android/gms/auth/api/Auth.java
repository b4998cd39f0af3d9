package com.google.android.gms.auth.api;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for Google Sign-In's entry point (a sign-in service): only sign-out is called. */
public final class Auth {

    public static final GoogleApiClient.Api GOOGLE_SIGN_IN_API = new GoogleApiClient.Api();
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    public static class GoogleSignInApi {
        public void signOut(GoogleApiClient client) {
            client.disconnect();
        }
    }
}
