/*
 * Drives the main screen's groups-around page in Robolectric against the test server. Each test
 * signs in, seeds users and groups through AppTest helpers, opens the page with groupsAround, then
 * clicks through lists, dialogs and menus and checks both the views and the server's records.
 * Lists fill asynchronously, so every check that depends on loaded data goes through waitUntil.
 * Each next(...) call returns the activity that the previous click started. The first test covers
 * ordering, the featured card, joining and deleting; the second covers the category filter, its
 * group list, its user list and its empty state.
 */
package com.drarodor.chapp.gui.main.groupsarround;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.chat.ChatActivity;
import com.drarodor.chapp.gui.createGroup.CreateGroupActivity;
import com.drarodor.chapp.gui.lists.users.UserListActivity;
import com.drarodor.chapp.gui.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J20, J21: the newest and the nearest groups, the featured one, joining; groups by category. */
public class GroupsAroundTest extends AppTest {

    /** A place of its own (Helsinki), where no other test makes groups. */
    private static final double LAT = 60.17, LON = 24.94;

    /**
     * Sets the device location before the activity starts, so the page is centred on LAT/LON. It
     * then selects the drawer item and settles, so the page's fragment is attached before the
     * caller looks up its views.
     */
    private MainActivity groupsAround() {
        locatedAt(LAT, LON);
        MainActivity main = start(MainActivity.class, new Intent());
        ((NavigationView) main.findViewById(R.id.navigation_drawer_top)).getMenu().performIdentifierAction(R.id.groups_around, 0);
        settle();
        return main;
    }

    /**
     * Reads the title text of the row at an adapter position; callers join several titles into one
     * string so a single assertion shows the whole order.
     */
    private static String title(RecyclerView list, int position) {
        return text(row(list, position), R.id.txt_title);
    }

    @Test
    public void newestNearestFeaturedAndJoin() {
        User me = signedInUser("walker");
        User bob = newUser("bob", "m", "01/01/1990");
        // One degree of latitude is about 111 km, so the four groups sit roughly 300, 10, 100 and
        // 50 km north of the location. They are created in this order so that the newest list must
        // show them reversed.
        newGroup(bob, "Far away", "public", 2, LAT + 2.7, LON);
        Group near = newGroup(me, "Next door", "public", 2, LAT + 0.09, LON);
        newGroup(bob, "Out of town", "public", 6, LAT + 0.9, LON);
        Group newest = newGroup(bob, "Lakeside", "public", 6, LAT + 0.45, LON);

        MainActivity main = groupsAround();
        RecyclerView newestList = main.findViewById(R.id.recycler_new_groups);
        RecyclerView nearestList = main.findViewById(R.id.recycler_near_groups);
        // The newest list only has to reach four rows because only its first four are checked. The
        // nearest list must hold exactly three: the group about 300 km away is left out of it.
        waitUntil("the lists", () -> newestList.getAdapter().getItemCount() >= 4 && nearestList.getAdapter().getItemCount() == 3);
        assertEquals("Lakeside Out of town Next door Far away", title(newestList, 0) + " " + title(newestList, 1) + " "
                + title(newestList, 2) + " " + title(newestList, 3));
        assertEquals("Next door Lakeside Out of town", title(nearestList, 0) + " " + title(nearestList, 1) + " " + title(nearestList, 2));
        View featured = main.findViewById(R.id.layout_featured_group);
        // The featured card shows the most recently created group, not the nearest one; that group
        // was made with the number 6, which the card reports as the Work category.
        assertEquals("Lakeside", text(featured, R.id.txt_group_name));
        assertEquals("Work", text(featured, R.id.txt_category));

        featured.performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Lakeside", text(detail.getWindow().getDecorView(), R.id.txt_group_name));
        detail.findViewById(R.id.btn_start_chat).performClick();
        // Starting the chat passes the group itself as the ChatActivity extra and joins the user,
        // which the server's list of the user's groups then confirms.
        assertEquals(newest.getId(), ((Group) next(ChatActivity.class).getIntent().getParcelableExtra(ChatActivity.GROUP)).getId());
        assertTrue(call(me.getId(), "GET", "api/groups/current-user", null).contains("Lakeside"));

        main.findViewById(R.id.btn_new_group).performClick();
        next(CreateGroupActivity.class);

        // Row 0 of the nearest list is the user's own group, so its dialog shows the delete icon
        // once the admin check returns.
        nearestList.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog mine = ShadowDialog.getLatestDialog();
        waitUntil("the admin's delete", () -> mine.findViewById(R.id.img_delete).getVisibility() == View.VISIBLE);
        mine.findViewById(R.id.img_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the reload", () -> !mine.isShowing());
        assertFalse(call(me.getId(), "GET", "api/groups/current-user", null).contains(near.getId()));
    }

    @Test
    public void groupsOfACategory() {
        User me = signedInUser("student");
        User bob = newUser("bob", "m", "01/01/1990");
        Group study = newGroup(bob, "Exam prep", "public", 5, 0, 0);
        MainActivity main = groupsAround();

        shadowOf(main).clickMenuItem(R.id.filter);
        ListView categories = ShadowDialog.getLatestDialog().findViewById(R.id.lst_categories);
        assertEquals("All", text(row(categories, 0), R.id.txt_category));
        // The category dialog shows All at row 0, so position 6 opens category id 5; the intent
        // carries that id and the activity titles itself Study.
        categories.performItemClick(null, 6, 6);
        GroupsByCategoryActivity category = next(GroupsByCategoryActivity.class);
        assertEquals(5, category.getIntent().getIntExtra("categoryId", -1));
        assertEquals("Study", category.getSupportActionBar().getTitle().toString());
        ListView groups = category.findViewById(R.id.lst_groups);
        waitUntil("the category's groups", () -> groups.getAdapter().getCount() == 1);
        assertEquals("Exam prep", text(row(groups, 0), R.id.txt_title));

        // The avatar opens a group dialog whose public-users entry starts the user list for that
        // group id, while a plain row click opens the chat and joins the group.
        row(groups, 0).findViewById(R.id.img_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_public_users).performClick();
        assertEquals(study.getId(), next(UserListActivity.class).getIntent().getStringExtra(UserListActivity.GROUP_ID));
        groups.performItemClick(null, 0, 0);
        assertEquals(study.getId(), ((Group) next(ChatActivity.class).getIntent().getParcelableExtra(ChatActivity.GROUP)).getId());
        assertTrue(call(me.getId(), "GET", "api/groups/current-user", null).contains("Exam prep"));

        // Started directly with category 7, which has no groups in this test, the page shows its
        // empty-list image.
        GroupsByCategoryActivity empty = start(GroupsByCategoryActivity.class,
                new Intent().putExtra("categoryId", 7).putExtra("categoryName", "Other"));
        settle();
        ImageView emptyImage = empty.findViewById(R.id.img_empty_list);
        assertEquals(View.VISIBLE, emptyImage.getVisibility());
    }
}
