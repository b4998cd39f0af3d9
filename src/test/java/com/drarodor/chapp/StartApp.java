package com.drarodor.chapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.drarodor.chapp.gui.onboarding.SplashActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): starts the backend stand-in, launches the manifest's launcher
 * activity under Robolectric, follows the screens the app opens and prints the one it reaches.
 * With -Dchapp.user=PHONE (digits, with the country code) the app starts signed in as that user,
 * who gets a profile on the stand-in first. Its name does not end in "Test", so `mvn test` skips it.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        String phone = System.getProperty("chapp.user", "");
        if (phone.isEmpty()) {
            FirebaseAuth.getInstance().signOut();
        } else {
            FirebaseUser user = signIn(phone);
            call(user.getUid(), "POST", "api/user-device/signup", null);
            if (server.backend().profile(user.getUid()) == null) {
                String nickname = System.getProperty("chapp.nick", "user" + phone.substring(phone.length() - 4));
                call(user.getUid(), "POST", "api/profiles", profile(nickname, "m", "01/01/1990"));
            }
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        for (Intent next; (next = nextAfterSettling()) != null; ) {
            if (next.getComponent() == null) {
                System.out.println("(hands to another app: " + next + ")");
            } else {
                activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            }
        }
        settle();
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + title + "\n" + screenText(activity) + "==");
    }

    private Intent nextAfterSettling() {
        settle();
        return shadowOf(app).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
