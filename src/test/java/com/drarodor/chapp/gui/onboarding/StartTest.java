/*
 * Starts the launcher activity with no signed-in user and a SIM country of sk. It follows the
 * hand-off from SplashActivity through OnboardingActivity, which finishes itself, to
 * PhoneAuthActivity.
 */
package com.drarodor.chapp.gui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.onboarding.phoneauth.PhoneAuthActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

/** J1: the launcher routes a new user to phone sign-in, which offers the server's countries. */
public class StartTest extends AppTest {

    @Test
    public void launcherLeadsNewUserToPhoneNumberWithGuessedCountry() {
        FirebaseAuth.getInstance().signOut();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("sk");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        start(SplashActivity.class, launcher);
        OnboardingActivity onboarding = next(OnboardingActivity.class);
        PhoneAuthActivity phoneAuth = next(PhoneAuthActivity.class);
        assertTrue(onboarding.isFinishing());

        EditText country = phoneAuth.findViewById(R.id.txt_country);
        waitUntil("the countries", () -> country.getText().length() > 0);
        // Once the server's country list arrives, the SIM's ISO code selects the country by name
        // and fills in its dialling prefix: sk gives Slovakia and 421.
        assertEquals("Slovakia", country.getText().toString());
        assertEquals("421", ((EditText) phoneAuth.findViewById(R.id.txt_prefix)).getText().toString());
    }
}
