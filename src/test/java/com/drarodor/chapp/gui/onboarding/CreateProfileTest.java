/*
 * Runs a freshly signed-in phone user, whose device is already signed up, through the login check,
 * the EULA and the profile form. It then checks the MainActivity header and the stored profile.
 * The form is saved twice: first with a nickname it refuses, then, after a gallery avatar has been
 * uploaded, with a valid one.
 */
package com.drarodor.chapp.gui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.main.MainActivity;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** J5: the profile form refuses a missing nick, uploads a gallery avatar and creates the profile. */
public class CreateProfileTest extends AppTest {

    @Test
    public void profileWithGalleryAvatar() throws Exception {
        FirebaseUser user = signIn(newPhone());
        // The device is signed up but no profile exists, so the login check shows the EULA rather
        // than the main screen.
        call(user.getUid(), "POST", "api/user-device/signup", null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri photo = galleryPhoto();

        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class,
                new Intent().putExtra(OnboardingActivity.OPEN, OnboardingActivity.OPEN_LOGIN_CHECK)).setup();
        OnboardingActivity activity = controller.get();
        waitUntil("the EULA", () -> activity.findViewById(R.id.btn_accept) != null);
        activity.findViewById(R.id.btn_accept).performClick();
        settle();

        ((EditText) activity.findViewById(R.id.txt_firstname)).setText("Ada");
        ((EditText) activity.findViewById(R.id.txt_surname)).setText("Lovelace");
        ((EditText) activity.findViewById(R.id.txt_nickname)).setText("ad");
        ((EditText) activity.findViewById(R.id.txt_birthday)).setText("10/12/1995");
        // A two-letter nickname gets the same required-field error as an empty one, and the other
        // filled fields get none.
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("This field is required", ((TextInputLayout) activity.findViewById(R.id.layout_nick)).getError());
        assertNull(((TextInputLayout) activity.findViewById(R.id.layout_first_name)).getError());

        activity.findViewById(R.id.layout_image_clickable).performClick();
        AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
        source.getListView().performItemClick(null, 1, 1);
        // Item 1 of the picker asks the system for content with ACTION_GET_CONTENT; answer then
        // returns the photo URI as that request's result.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        answer(controller, new Intent().setData(photo));
        View progress = activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil("the upload", () -> progress.getVisibility() == View.GONE);

        ((EditText) activity.findViewById(R.id.txt_nickname)).setText("ada");
        activity.findViewById(R.id.btn_save).performClick();
        // A valid save opens MainActivity, whose drawer header already shows the new nickname.
        MainActivity main = next(MainActivity.class);
        assertEquals("ada", ((TextView) main.findViewById(R.id.navigation_drawer_top).findViewById(R.id.username)).getText().toString());

        User stored = server.backend().profile(user.getUid());
        assertEquals("ada", stored.getNickname());
        // The gender is stored as m although the form never set it, and the birthday is kept
        // exactly as typed.
        assertEquals("Ada Lovelace 10/12/1995 m", stored.getFirstname() + " " + stored.getSurname() + " " + stored.getBirthDate() + " " + stored.getGender());
        assertNotNull(server.backend().file(stored.getAvatarUrl()));
    }
}
