/*
 * Drives one long admin scenario against the test server. The signed-in owner of a group invites a
 * user found by nickname search. The owner then reviews the two messages another member reported,
 * removes one report and blocks the author through the other. Next the owner unblocks that author
 * from the blocked-users screen, and finally leaves the group. The steps must run in this order,
 * because each one relies on server state the previous one left, such as the report count and the
 * block list.
 */
package com.drarodor.chapp.gui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.main.settings.SettingsActivity;
import com.drarodor.chapp.gui.media.ImageActivity;
import com.drarodor.chapp.gui.reports.ReportsActivity;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** J16: the admin invites, reviews reports (remove one, block the author), unblocks, and leaves. */
public class GroupAdminTest extends AppTest {

    /**
     * Posts the report through the API as reporter, naming the message by its database snapshot
     * key.
     */
    private void report(User reporter, Group group, DataSnapshot message) {
        call(reporter.getId(), "POST", "api/groups/" + group.getId() + "/messages/indecent-request",
                Collections.singletonMap("messageId", message.getKey()));
    }

    /**
     * Settles first so the row is laid out; findViewHolderForAdapterPosition returns null for a
     * position that has no view.
     */
    private static View reportRow(RecyclerView list, int position) {
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Dialog properties(ChatActivity chat) {
        shadowOf(chat).clickMenuItem(R.id.properties);
        Dialog properties = ShadowDialog.getLatestDialog();
        // Returns only once the reports row is visible, so callers can read its counts and click
        // its rows.
        waitUntil("the admin's rows", () -> properties.findViewById(R.id.layout_reports).getVisibility() == View.VISIBLE);
        return properties;
    }

    @Test
    public void inviteReportsBlockedUsersAndLeave() {
        User me = signedInUser("boss");
        User bob = newUser("bob", "m", "01/01/1990");
        User cara = newUser("cara", "f", "01/01/1991");
        newUser("davina", "f", "01/01/1992");
        Group club = newGroup(me, "Club", "public", 2, 48.1, 17.1);
        join(bob, club);
        join(cara, club);
        sendText(bob, "groups", club.getId(), "spam");
        sendFile(bob, "groups", club.getId(), GroupMessage.IMAGE);
        // cara reports both of bob's messages, the text and the image, which gives the report
        // count of "2" checked below.
        for (DataSnapshot message : firebase("rooms/" + club.getId() + "/messages").getChildren()) {
            report(cara, club, message);
        }
        ChatActivity chat = GroupChatTest.openGroupChat(club).get();
        settle();

        shadowOf(chat).clickMenuItem(R.id.invite_person);
        Dialog invite = ShadowDialog.getLatestDialog();
        ((EditText) invite.findViewById(R.id.txt_name)).setText("davi");
        ListView found = invite.findViewById(R.id.lst_users);
        waitUntil("davina", () -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        waitUntil("the invitation", () -> "davina added".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(call(me.getId(), "GET", "api/groups/" + club.getId() + "/members", null).contains("davina"));
        ((EditText) invite.findViewById(R.id.txt_name)).setText("da");
        assertEquals(0, found.getAdapter().getCount());
        invite.dismiss();

        Dialog properties = properties(chat);
        assertEquals("2", text(properties.getWindow().getDecorView(), R.id.txt_reports_count));
        properties.findViewById(R.id.layout_reports).performClick();
        // The reports row opens ReportsActivity, which lists both reports, bob's text first.
        ReportsActivity reports = next(ReportsActivity.class);
        RecyclerView list = reports.findViewById(R.id.messageRecyclerView);
        waitUntil("the reports", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Posted by bob", text(reportRow(list, 0), R.id.txt_message_author));
        // Row 1 is the reported image, and clicking it opens ImageActivity.
        reportRow(list, 1).performClick();
        next(ImageActivity.class);
        // Removing the first report leaves one row; blocking through that row clears it too and
        // puts bob on the group's block list.
        reportRow(list, 0).findViewById(R.id.btn_remove_report).performClick();
        waitUntil("one report", () -> list.getAdapter().getItemCount() == 1);
        reportRow(list, 0).findViewById(R.id.btn_block_user).performClick();
        waitUntil("no report", () -> list.getAdapter().getItemCount() == 0);
        assertTrue(call(me.getId(), "GET", "api/groups/" + club.getId() + "/block-users", null).contains("\"bob\""));

        properties = properties(chat);
        // Reads the dialog through getLatestDialog because properties is reassigned and so cannot
        // be captured by the lambda.
        waitUntil("the blocked count", () -> "1".equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_blocked_users)));
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_blocked_users).performClick();
        SettingsActivity blocked = next(SettingsActivity.class);
        ListView blockedList = blocked.findViewById(R.id.lst_blocked_users);
        waitUntil("bob blocked", () -> blockedList.getAdapter().getCount() == 1);
        // The row's action button unblocks bob, which must empty both the screen list and the
        // server's block list.
        row(blockedList, 0).findViewById(R.id.btn_action).performClick();
        waitUntil("bob unblocked", () -> blockedList.getAdapter().getCount() == 0);
        assertFalse(call(me.getId(), "GET", "api/groups/" + club.getId() + "/block-users", null).contains("bob"));

        // Deleting from the properties dialog and confirming leaves the group: the chat finishes
        // and "Club" is no longer among the user's groups.
        properties(chat).findViewById(R.id.img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitUntil("the chat to close", chat::isFinishing);
        assertFalse(call(me.getId(), "GET", "api/groups/current-user", null).contains("Club"));
    }
}
