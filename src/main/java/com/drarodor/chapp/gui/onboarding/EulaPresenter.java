/*
 * Presenter for the terms step: on subscribe it makes the view load the page, and logOut signs out
 * of Firebase, Google and Facebook before telling the view to open the splash screen.
 */
package com.drarodor.chapp.gui.onboarding;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;

public class EulaPresenter implements OnboardingContracts.EulaPresenter {
    private final OnboardingContracts.EulaView view;

    public EulaPresenter(OnboardingContracts.EulaView view) {
        this.view = view;
        this.view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        view.loadEula();
    }

    @Override
    public void unsubscribe() {
    }

    @Override
    public void logOut(GoogleApiClient mGoogleApiClient) {
        FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseAuth.signOut();

        //Google sign out
        if (mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }

        //Facebook sign out
        LoginManager.getInstance().logOut();

        view.startSplash();
    }
}
