/*
 * Checks where the login check sends a signed-in user. The test starts the launcher activity as
 * the system would and asserts that the splash hands control to OnboardingActivity at the
 * login-check step. From there it follows the user either to MainActivity or to the EULA fragment.
 */
package com.drarodor.chapp.gui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.gui.main.MainActivity;
import com.drarodor.chapp.retrofit.chapp.AccessToken;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;

/** J3: after sign-in the device is signed up and the profile decides between main app and EULA. */
public class LoginCheckTest extends AppTest {

    private OnboardingActivity loginCheck() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(SplashActivity.class, launcher);
        OnboardingActivity onboarding = next(OnboardingActivity.class);
        assertEquals(OnboardingActivity.OPEN_LOGIN_CHECK, onboarding.getIntent().getIntExtra(OnboardingActivity.OPEN, 0));
        return onboarding;
    }

    @Test
    public void userWithProfileGoesToMainScreen() {
        User user = signedInUser("ronja");
        // The access token and the ChappPrefs store are wiped, so the profile, access token and
        // push token seen afterwards must all come from this login check.
        AccessToken.INSTANCE.setToken(null);
        app.getSharedPreferences("ChappPrefs", 0).edit().clear().commit();

        OnboardingActivity onboarding = loginCheck();
        MainActivity main = next(MainActivity.class);
        assertEquals("ronja", SharedPrefUtil.getObject("USER", User.class, app).getNickname());
        assertEquals("token-" + user.getId(), AccessToken.INSTANCE.getToken());
        // The push token reaches the server asynchronously, so the test waits for it before
        // comparing it with the device's own token.
        waitUntil("the push token", () -> server.backend().fcmToken(user.getId()) != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.backend().fcmToken(user.getId()));
        assertEquals("ronja", ((TextView) main.findViewById(R.id.navigation_drawer_top).findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void userWithoutProfileGetsTheEula() {
        // A new phone with no profile is routed to the EULA, which is shown as the fragment in
        // fragment_main with its own title.
        signIn(newPhone());

        OnboardingActivity onboarding = loginCheck();
        waitUntil("the EULA", () -> onboarding.findViewById(R.id.btn_accept) != null);
        assertNotNull(onboarding.getSupportFragmentManager().findFragmentById(R.id.fragment_main));
        assertEquals("Terms and conditions", onboarding.getSupportActionBar().getTitle().toString());
    }
}
