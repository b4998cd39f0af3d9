/*
 * Drives the create-group screen end to end against the test backend: empty-form validation, name
 * and category entry, a gallery avatar upload, choosing a place on the map through failed and
 * successful lookups, and the chat that opens for the new group. The group is then read back over
 * the API and each stored field is checked. The steps must run in this order because each one acts
 * on the dialogs and fragments the previous step left open. Waits are used wherever the screen
 * reacts asynchronously.
 */
package com.drarodor.chapp.gui.createGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ListView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.chat.ChatActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J26, J27: a group made with every field, its place picked on the map, then its chat opens. */
public class CreateGroupTest extends AppTest {

    /**
     * Reads the error text shown by the TextInputLayout with the given id, or returns null when
     * that layout has no error set, so callers can compare the text directly.
     */
    private static String error(Activity activity, int layout) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void createGroupWithPlacePhotoAndCategory() throws Exception {
        User me = signedInUser("founder");
        // Granted before the screen starts, so the avatar step below runs with camera and storage
        // access already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The starting fix is open ocean, which is why the first address lookup on the map below
        // is expected to find nothing.
        locatedAt(0.5, -30);
        Uri photo = galleryPhoto();
        // setup() runs the activity through its start-up lifecycle, and the controller is kept
        // because answer() takes it to deliver the gallery result.
        ActivityController<CreateGroupActivity> controller = Robolectric.buildActivity(CreateGroupActivity.class, new Intent()).setup();
        CreateGroupActivity activity = controller.get();
        settle();

        // Next on the untouched form must not proceed, and both the name layout and the location
        // layout report errors.
        shadowOf(activity).clickMenuItem(R.id.next);
        assertEquals("At least 3 characters", error(activity, R.id.layout_name));
        assertEquals("Choose a location", error(activity, R.id.layout_location));

        ((EditText) activity.findViewById(R.id.txt_name)).setText("Rowers");
        // Tapping the category field opens a dialog of categories, and item 0 is expected to be
        // Friends, which the checks at the end expect to be stored with category id 0.
        activity.findViewById(R.id.txt_category).performClick();
        ListView categories = ShadowDialog.getLatestDialog().findViewById(R.id.lst_categories);
        categories.performItemClick(null, 0, 0);
        assertEquals("Friends", ((EditText) activity.findViewById(R.id.txt_category)).getText().toString());

        // The avatar comes from the gallery option of the image dialog, and the progress bar stays
        // visible during the upload, so the wait ends once it is hidden.
        activity.findViewById(R.id.layout_image_clickable).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_select_from_gallery).performClick();
        answer(controller, new Intent().setData(photo));
        waitUntil("the upload", () -> activity.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE);

        // The location field swaps in the map fragment, and its pending transaction is run at once
        // so the next and search menu items exist before the clicks that follow.
        activity.findViewById(R.id.txt_location).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(activity).clickMenuItem(R.id.next);
        settle();
        // From the ocean fix, the address lookup yields only a toast and the screen stays on the
        // map.
        shadowOf(activity).clickMenuItem(R.id.next);
        waitUntil("no address in the ocean", () -> "No address found here".equals(ShadowToast.getTextOfLatestToast()));
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        // setQuery with submit set to true runs the place search: an unknown name shows a toast,
        // while Bratislava moves the map so the next lookup can succeed.
        search.setQuery("Atlantis", true);
        waitUntil("no such place", () -> "No place found".equals(ShadowToast.getTextOfLatestToast()));
        search.setQuery("Bratislava", true);
        settle();
        shadowOf(activity).clickMenuItem(R.id.next);
        // Next now opens an address confirmation dialog that appears only after the lookup
        // returns, and Yes accepts it and returns to the form.
        waitUntil("the address", () -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_address) != null);
        Dialog address = ShadowDialog.getLatestDialog();
        assertTrue(text(address.getWindow().getDecorView(), R.id.txt_address).contains("Bratislava"));
        address.findViewById(R.id.btn_yes).performClick();
        settle();

        // Both fields must survive the trip to the map: the location shows the chosen city, and
        // the category picked earlier is still set.
        assertEquals("Bratislava", ((EditText) activity.findViewById(R.id.txt_location)).getText().toString());
        assertEquals("Friends", ((EditText) activity.findViewById(R.id.txt_category)).getText().toString());
        // With every field valid, Next creates the group, opens its chat with the Group as a
        // parcelable extra, and finishes the form.
        shadowOf(activity).clickMenuItem(R.id.next);
        ChatActivity chat = next(ChatActivity.class);
        Group created = chat.getIntent().getParcelableExtra(ChatActivity.GROUP);
        assertTrue(activity.isFinishing());

        // The group is fetched again as the founder and decoded with Gson, so these checks see
        // what the backend stored rather than what the screen showed.
        Group stored = new Gson().fromJson(call(me.getId(), "GET", "api/groups/" + created.getId(), null), Group.class);
        assertEquals("Rowers", stored.getName());
        assertEquals(0, stored.getCategoryId());
        assertEquals("Friends", stored.getCategory());
        // No type was chosen on the form, so public is expected as the stored value.
        assertEquals("public", stored.getType());
        // The latitude is the one reached by the Bratislava search, not the ocean start, compared
        // within 1e-6 degrees.
        assertEquals(48.1486, stored.getLat(), 1e-6);
        // The avatar URL must name a file the backend holds, which shows the upload finished and
        // was linked to the group.
        assertNotNull(server.backend().file(stored.getAvatarUrl()));
        // The new group's id must appear among the founder's own groups.
        assertTrue(call(me.getId(), "GET", "api/groups/current-user", null).contains(created.getId()));
    }
}
