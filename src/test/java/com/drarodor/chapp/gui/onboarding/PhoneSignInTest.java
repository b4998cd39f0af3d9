/*
 * Walks PhoneAuthActivity through number entry, a refused code, going back, a resend and finally
 * the accepted code, reading each sent code with lastSmsCode. Each screen change is waited for by
 * looking up a view that only that screen has, since the steps swap views asynchronously.
 */
package com.drarodor.chapp.gui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.onboarding.phoneauth.PhoneAuthActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J2: number, code (a wrong one refused, a resent one accepted), then the login check. */
public class PhoneSignInTest extends AppTest {

    @Test
    public void numberAndCodeSignIn() {
        FirebaseAuth.getInstance().signOut();
        PhoneAuthActivity activity = start(PhoneAuthActivity.class, new Intent());
        waitUntil("the countries", () -> ((EditText) activity.findViewById(R.id.txt_prefix)).getText().length() > 0);
        // The prefix field is filled once the countries arrive, and in this test it holds 1.
        assertEquals("1", ((EditText) activity.findViewById(R.id.txt_prefix)).getText().toString());
        ((EditText) activity.findViewById(R.id.txt_phone_number)).setText("2025550123");
        activity.findViewById(R.id.btn_next).performClick();

        waitUntil("the code screen", () -> activity.findViewById(R.id.txt_verification_code) != null);
        assertEquals("We sent a code by SMS to +1 2025550123", ((TextView) activity.findViewById(R.id.txt_phone_number)).getText().toString());
        String firstCode = lastSmsCode();
        ((EditText) activity.findViewById(R.id.txt_verification_code)).setText(firstCode.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.btn_next).performClick();
        waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The code is not correct", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Going back keeps the typed number, and next brings up a fresh code screen.
        activity.findViewById(R.id.btn_back).performClick();
        waitUntil("the number screen", () -> activity.findViewById(R.id.txt_prefix) != null);
        assertEquals("2025550123", ((EditText) activity.findViewById(R.id.txt_phone_number)).getText().toString());
        activity.findViewById(R.id.btn_next).performClick();
        waitUntil("the code screen", () -> activity.findViewById(R.id.txt_resend_code) != null);
        activity.findViewById(R.id.txt_resend_code).performClick();
        // The resend must produce a code different from the first before the test types it.
        waitUntil("a new code", () -> !lastSmsCode().equals(firstCode));

        ((EditText) activity.findViewById(R.id.txt_verification_code)).setText(lastSmsCode());
        activity.findViewById(R.id.btn_next).performClick();
        waitUntil("the sign-in", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
        // The signed-in uid joins u, the prefix 1 and the national number: u + 1 + 2025550123.
        assertEquals("u12025550123", FirebaseAuth.getInstance().getCurrentUser().getUid());
        OnboardingActivity onboarding = next(OnboardingActivity.class);
        assertEquals(OnboardingActivity.OPEN_LOGIN_CHECK, onboarding.getIntent().getIntExtra(OnboardingActivity.OPEN, 0));
        // A successful sign-in hands over to the login check and finishes the phone screen.
        assertTrue(activity.isFinishing());
    }
}
