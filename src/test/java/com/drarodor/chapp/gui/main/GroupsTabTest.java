/*
 * Sets up two groups through the backend: one administered by the signed-in user, and one owned by
 * bob that the user joins. A message in the user's group is reported by a third user. The test
 * then checks the groups tab row with its last message and opening the chat. It also checks the
 * properties dialog with its admin-only counts, the member list, and leaving the other group by
 * long-click, with the result confirmed against the server.
 */
package com.drarodor.chapp.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.chat.ChatActivity;
import com.drarodor.chapp.gui.lists.users.UserListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** J9: my groups with their last message, the properties dialog (admin view), members, leaving. */
public class GroupsTabTest extends AppTest {

    @Test
    public void groupsPropertiesMembersAndLeave() {
        User me = signedInUser("adminka");
        User bob = newUser("bob", "m", "01/01/1990");
        Group mine = newGroup(me, "Runners", "public", 1, 48.15, 17.11);
        Group bobs = newGroup(bob, "Chess club", "public", 4, 48.15, 17.11);
        // Each user joins the other's group, so both groups show on the tab and bob can post in
        // Runners.
        join(me, bobs);
        join(bob, mine);
        sendText(bob, "groups", mine.getId(), "morning run?");
        // Only one message exists in the room, so the first child key under its messages node is
        // that message's id, which the report request needs.
        String messageId = firebase("rooms/" + mine.getId() + "/messages").getChildren().iterator().next().getKey();
        // A third user reports the message, which gives the admin view a reports count of 1.
        call(newUser("cara", "f", "01/01/1991").getId(), "POST", "api/groups/" + mine.getId() + "/messages/indecent-request",
                Collections.singletonMap("messageId", messageId));

        MainActivity main = start(MainActivity.class, new Intent());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        Fragment allChats = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        // The groups tab is the second child fragment of the main fragment, shown after the pager
        // moves to page 1.
        ListView list = allChats.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.lst_items);
        waitUntil("the last message", () -> list.getAdapter().getCount() == 2
                && text(row(list, 0), R.id.txtLastMessage).equals("morning run?"));
        // Runners, which holds the newest message, is expected at row 0.
        assertEquals("Runners", text(row(list, 0), R.id.txtUserName));
        assertEquals("#bob", text(row(list, 0), R.id.txtLastMessageName));

        list.performItemClick(row(list, 0), 0, 0);
        assertEquals(mine.getId(), ((Group) next(ChatActivity.class).getIntent().getParcelableExtra(ChatActivity.GROUP)).getId());

        // The avatar opens the properties dialog, whose counts load afterwards, so the wait needs
        // the reports layout visible and the users count filled in.
        row(list, 0).findViewById(R.id.img_avatar).performClick();
        Dialog properties = ShadowDialog.getLatestDialog();
        waitUntil("the admin's counts", () -> properties.findViewById(R.id.layout_reports).getVisibility() == View.VISIBLE
                && text(properties.findViewById(R.id.layout_public_users), R.id.txt_public_users).equals("1"));
        // Category id 1, given when the group was created, is expected to display as Sport.
        assertEquals("Sport", text(properties.getWindow().getDecorView(), R.id.txt_category));
        assertEquals("adminka", text(properties.getWindow().getDecorView(), R.id.txt_admin_name));
        assertEquals("1", text(properties.getWindow().getDecorView(), R.id.txt_reports_count));
        assertEquals("0", text(properties.getWindow().getDecorView(), R.id.txt_blocked_users));
        // The delete icon is expected to be visible in this admin view.
        assertEquals(View.VISIBLE, properties.findViewById(R.id.img_delete).getVisibility());
        properties.findViewById(R.id.layout_public_users).performClick();
        assertEquals(mine.getId(), next(UserListActivity.class).getIntent().getStringExtra(UserListActivity.GROUP_ID));

        // The position of Chess club is found by name rather than assumed.
        int chess = text(row(list, 0), R.id.txtUserName).equals("Chess club") ? 0 : 1;
        list.getOnItemLongClickListener().onItemLongClick(list, null, chess, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming with the positive button leaves the group, so the list reloads to Runners
        // alone and the server no longer lists Chess club.
        waitUntil("the reload", () -> list.getAdapter().getCount() == 1);
        assertEquals("Runners", text(row(list, 0), R.id.txtUserName));
        assertFalse(call(me.getId(), "GET", "api/groups/current-user", null).contains("Chess club"));
    }
}
