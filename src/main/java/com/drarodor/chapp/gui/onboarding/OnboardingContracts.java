/*
 * Pairs a view interface and a presenter interface for each onboarding screen: profile, login and
 * EULA. Each view extends BaseView typed with its own presenter, and each presenter extends
 * BasePresenter. The profile view offers dialogs, activity launches, progress and the avatar
 * preview. The profile presenter handles source requests, their results and posting the user.
 */
package com.drarodor.chapp.gui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.BasePresenter;
import com.drarodor.chapp.gui.BaseView;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;


public interface OnboardingContracts {

    interface LoginProfilePresenter extends BasePresenter {
        void cameraRequest(Context context);

        void galleryRequest();

        void onSelectFromGalleryResult(Intent data);

        String getAvatarUrl();

        void selectImage();

        void postUser(User user);

        void onCaptureImageResult(Intent data);
    }

    interface LoginPresenter extends BasePresenter {
        void loginAndCheckProfileExistence();
    }

    interface LoginProfileView extends BaseView<LoginProfilePresenter> {
        /**
         * The presenter uses this context for file work, decoding and shared preferences.
         */
        Context getContext();

        void openMainApp();

        void showProggress();

        void hideProgressBar();

        void showError();

        void showSelectImageDialog();

        void showAvatar(Uri uri);

        /**
         * The camera writes its photo into the given file; the presenter reads it back after
         * capture.
         */
        void startCameraActivity(File file);

        void startImageSelection();
    }

    interface LoginView extends BaseView<LoginPresenter> {
        void openMainApp();

        void openEulaFragment();

        Context getContext();

        void showError();
    }


    interface EulaPresenter extends BasePresenter {
        void logOut(GoogleApiClient googleApiClient);
    }

    interface EulaView extends BaseView<EulaPresenter> {
        void loadEula();

        void startSplash();
    }


}
