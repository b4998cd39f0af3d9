package com.facebook.login;

/** Stand-in for Facebook Login (a sign-in service): the app only signs out, and no one signs in. */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
