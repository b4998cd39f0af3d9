/*
 * Finishes login after Firebase sign-in by registering the device with the backend and then
 * choosing where the user goes. It fetches a fresh Firebase ID token, stores it in AccessToken and
 * sends it with the device sign-up request. When that request returns a body or reports a
 * NullPointerException, it asks the backend for the current profile. If a profile is found, it is
 * cached in shared preferences and the main app opens; a 404 or NullPointerException there sends
 * the user to the terms step. A failed token request or a sign-up 404 shows an error.
 */
package com.drarodor.chapp.gui.onboarding;

import android.support.annotation.NonNull;

import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.MyDisposableObserver;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.retrofit.chapp.AccessToken;
import com.drarodor.chapp.retrofit.chapp.operations.DeviceOperations;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public class LoginPresenter implements OnboardingContracts.LoginPresenter {
    private final OnboardingContracts.LoginView view;

    public LoginPresenter(LoginFragment loginFragment) {
        this.view = loginFragment;
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }

    @Override
    public void loginAndCheckProfileExistence() {
        // With no signed-in Firebase user the method does nothing and the view stays as it is.
        FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();

        //check token if user is valid
        if (mUser != null) {
            try {
                // Passing true forces a token refresh instead of using a cached token, so a user
                // who is no longer valid on the server shows up here as a failed task.
                mUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        // A failed token task shows the error.
                        if (task.isSuccessful()) {
                            String idToken = task.getResult().getToken();

                            // The token is stored before any backend call in this flow is made.
                            AccessToken.INSTANCE.setToken(idToken);

                            DeviceOperations deviceOperations = new DeviceOperations();
                            deviceOperations
                                    .signUp(idToken)
                                    .subscribeWith(new MyDisposableObserver<ResponseBody>(view.getContext()) {
                                        @Override
                                        public void onNext(ResponseBody responseBody) {
                                            checkIfUserProfileExists();
                                        }

                                        @Override
                                        public void onComplete() {
                                        }

                                        @Override
                                        public void on404(HttpException exception) {
                                            view.showError();
                                        }

                                        // A NullPointerException reported here is handled like
                                        // success, so the profile check still runs.
                                        @Override
                                        public void onNullPointer(NullPointerException e) {
                                            checkIfUserProfileExists();
                                        }
                                    });
                        } else {
                            view.showError();
                        }
                    }
                });
            } catch (Exception e) {
                // An exception thrown while starting the token request also ends in the error
                // view.
                view.showError();
            }
        }
    }

    /**
     * Called only after the device sign-up has answered; the backend's reply picks the next
     * screen.
     */
    private void checkIfUserProfileExists() {
        ProfileOperations profileOperations = new ProfileOperations();
        profileOperations
                .getCurrentUser()
                .subscribeWith(new MyDisposableObserver<User>(view.getContext()) {
                    @Override
                    public void on404(HttpException exception) {
                        //no current user, create a user
                        view.openEulaFragment();
                    }

                    @Override
                    public void onNullPointer(NullPointerException e) {
                        view.openEulaFragment();
                    }

                    @Override
                    public void onNext(User user) {
                        // The profile is cached under the key "USER" before the main app opens.
                        SharedPrefUtil.putObject("USER", user, view.getContext());
                        view.openMainApp();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

}
