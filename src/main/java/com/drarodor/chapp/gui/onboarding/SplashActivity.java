package com.drarodor.chapp.gui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.drarodor.chapp.R;
import com.google.firebase.auth.FirebaseAuth;

/**
 * The launcher. A signed-in user goes to the login check, anyone else to phone sign-in; both run
 * in OnboardingActivity. The extras it was started with (a notification's chatId, friendId,
 * friendName, isInvitation) travel along to the main screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Intent intent = new Intent(this, OnboardingActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        boolean signedIn = FirebaseAuth.getInstance().getCurrentUser() != null;
        intent.putExtra(OnboardingActivity.OPEN, signedIn ? OnboardingActivity.OPEN_LOGIN_CHECK : OnboardingActivity.OPEN_LOGIN);
        startActivity(intent);
        finish();
    }
}
