/*
 * Opens OnboardingActivity directly at the EULA step for a newly signed-in phone user and follows
 * each of its two buttons. Accept swaps in the profile form within the same activity; decline
 * signs out and restarts from the splash screen.
 */
package com.drarodor.chapp.gui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.R;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

/** J4: the policy page; accept leads to the profile form, decline signs out back to the start. */
public class EulaTest extends AppTest {

    /**
     * The sign-in comes first so that the decline test can show the button clears it.
     */
    private OnboardingActivity eula() {
        signIn(newPhone());
        OnboardingActivity onboarding = start(OnboardingActivity.class,
                new Intent().putExtra(OnboardingActivity.OPEN, OnboardingActivity.OPEN_EULA));
        assertEquals("https://www.policy-host.example/files/policy-app-en.html",
                shadowOf((WebView) onboarding.findViewById(R.id.webview)).getLastLoadedUrl());
        return onboarding;
    }

    @Test
    public void acceptOpensTheProfileForm() {
        OnboardingActivity onboarding = eula();
        onboarding.findViewById(R.id.btn_accept).performClick();
        settle();
        assertNotNull(onboarding.findViewById(R.id.btn_save));
        assertEquals("Sign up", onboarding.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void declineSignsOutAndRestarts() {
        OnboardingActivity onboarding = eula();
        onboarding.findViewById(R.id.btn_decline).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        next(SplashActivity.class);
        OnboardingActivity again = next(OnboardingActivity.class);
        // The restart reaches OnboardingActivity through SplashActivity and opens it at the login
        // step rather than the login check.
        assertEquals(OnboardingActivity.OPEN_LOGIN, again.getIntent().getIntExtra(OnboardingActivity.OPEN, 0));
    }
}
