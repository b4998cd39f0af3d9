/*
 * Exercises SettingsActivity's four screens, each chosen by the ACTION extra that settings(...)
 * passes before running the activity through setup. Tests seed the user and server state through
 * AppTest helpers and API calls, then act on the views. They wait for asynchronous saves with
 * waitUntil and read the stored profile or list back through server.backend() or call(). The
 * profile test also keeps a MainActivity open beside the settings, to show that a resume picks up
 * the saved nickname.
 */
package com.drarodor.chapp.gui.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.gui.main.MainActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** J29-J32: edit the profile, choose who sees me, the help page, unblock a user. */
public class SettingsTest extends AppTest {

    /**
     * Runs create, start and resume in one step and returns the controller, so callers can still
     * pause, recreate or hand back activity results.
     */
    private static ActivityController<SettingsActivity> settings(String action) {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra(SettingsActivity.ACTION, action)).setup();
    }

    @Test
    public void editProfileKeepsPrivacyAndShowsInTheHeader() throws Exception {
        User me = signedInUser("oldnick");
        // Privacy is turned off on the server, and the returned profile is stored under USER
        // before any screen opens, so the later save can be checked for keeping it.
        me.setVisibilityGlobal(false);
        SharedPrefUtil.putObject("USER", new Gson().fromJson(call(me.getId(), "PUT", "api/profiles/current-user", me), User.class), app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri photo = galleryPhoto();
        // The main screen is built first so its drawer header exists before the nickname changes;
        // the pause and resume further down refresh it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();

        ActivityController<SettingsActivity> controller = settings(SettingsActivity.PROFILE);
        SettingsActivity profile = controller.get();
        EditText nick = profile.findViewById(R.id.txt_nickname);
        waitUntil("the profile", () -> nick.getText().toString().equals("oldnick"));
        nick.setText("");
        profile.findViewById(R.id.btn_save).performClick();
        assertEquals("This field is required", ((android.support.design.widget.TextInputLayout) profile.findViewById(R.id.layout_nick)).getError());

        profile.findViewById(R.id.layout_image_clickable).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        answer(controller, new Intent().setData(photo));
        View progress = profile.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil("the upload", () -> progress.getVisibility() == View.GONE);

        nick.setText("newnick");
        ((EditText) profile.findViewById(R.id.txt_status)).setText("rowing");
        profile.findViewById(R.id.btn_save).performClick();
        waitUntil("the saved profile", () -> "Profile saved".equals(ShadowToast.getTextOfLatestToast()));
        User stored = server.backend().profile(me.getId());
        assertEquals("newnick rowing", stored.getNickname() + " " + stored.getStatus());
        // Saving the nickname and status must leave the privacy flag set earlier untouched, and
        // the uploaded avatar must exist as a file on the server.
        assertFalse(stored.isVisibilityGlobal());
        assertNotNull(server.backend().file(stored.getAvatarUrl()));

        main.pause().resume();
        TextView header = main.get().findViewById(R.id.navigation_drawer_top).findViewById(R.id.username);
        assertEquals("newnick", header.getText().toString());

        // A camera app is installed so the capture intent resolves. Item 0 of the picker starts
        // it, and its request code is kept for the result sent after the activity is recreated.
        installApp("camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        ActivityController<SettingsActivity> again = settings(SettingsActivity.PROFILE);
        again.get().findViewById(R.id.layout_image_clickable).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        int capture = shadowOf(again.get()).getNextStartedActivityForResult().requestCode;
        again.recreate().pause();
        // The result arrives with an empty intent on the recreated instance while it is paused;
        // after resume and settle, no upload may be left running.
        shadowOf(again.get()).callOnActivityResult(capture, Activity.RESULT_OK, new Intent());
        again.resume();
        settle();
        assertEquals(View.GONE, again.get().findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void privacyChoiceIsSavedAndShownAgain() {
        User me = signedInUser("shy");
        SettingsActivity privacy = settings(SettingsActivity.PRIVACY).get();
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.img_online_everybody).getVisibility());
        // Everybody is the default; choosing nobody clears both the global and the friends flags
        // on the server.
        privacy.findViewById(R.id.layout_online_nobody).performClick();
        waitUntil("the new choice", () -> privacy.findViewById(R.id.img_online_nobody).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, privacy.findViewById(R.id.img_online_everybody).getVisibility());
        User stored = server.backend().profile(me.getId());
        assertFalse(stored.isVisibilityGlobal() || stored.isVisibilityFriends());

        SettingsActivity again = settings(SettingsActivity.PRIVACY).get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.img_online_nobody).getVisibility());
        // The friends row is tied to the contacts tick mark and sets the friends flag on the
        // server.
        again.findViewById(R.id.layout_online_friends).performClick();
        waitUntil("contacts only", () -> again.findViewById(R.id.img_online_contacts).getVisibility() == View.VISIBLE);
        assertTrue(server.backend().profile(me.getId()).isVisibilityFriends());
    }

    @Test
    public void helpPageOfTheLanguage() {
        signedInUser("curious");
        SettingsActivity help = settings(SettingsActivity.INFO).get();
        // The INFO screen's WebView must have the help page as its last loaded URL.
        assertEquals("https://helpdesk.example/faq.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void blockedUserCanBeUnblocked() {
        User me = signedInUser("blocker");
        User troll = newUser("troll", "m", "01/01/1990");
        java.util.Map<String, String> block = new java.util.HashMap<>();
        block.put("blockedUserId", troll.getId());
        block.put("userId", me.getId());
        // The block is created through the API so the screen starts with exactly one entry.
        call(me.getId(), "POST", "api/blocked-users", block);

        SettingsActivity blocked = settings(SettingsActivity.BLOCKED_USERS).get();
        ListView list = blocked.findViewById(R.id.lst_blocked_users);
        waitUntil("the blocked user", () -> list.getAdapter().getCount() == 1);
        assertEquals("troll", text(row(list, 0), R.id.txt_name));
        // The row's action button unblocks the user; the list reloads empty and the server's list
        // becomes the empty JSON array.
        row(list, 0).findViewById(R.id.btn_action).performClick();
        waitUntil("the list to reload", () -> list.getAdapter().getCount() == 0);
        assertEquals("[]", call(me.getId(), "GET", "api/blocked-users/current-user", null));
    }
}
