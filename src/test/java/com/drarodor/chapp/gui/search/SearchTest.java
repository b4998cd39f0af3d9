/*
 * Drives SearchActivity in its user, group and contact modes, and then UserListActivity, under
 * Robolectric, against users and groups made through the AppTest helpers. Each test checks that
 * typed names filter the results and that picking a result leads to a ChatActivity with the right
 * extras. search builds and sets up the activity with the SEARCH_TYPE extra. startChatFromProfile
 * presses a button in the most recent dialog, so it must follow the click that opened a profile.
 * Result lists fill asynchronously, so each check waits with waitUntil for an adapter count
 * instead of asserting right after setText.
 */
package com.drarodor.chapp.gui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.chat.ChatActivity;
import com.drarodor.chapp.gui.lists.users.UserListActivity;
import com.drarodor.chapp.gui.lists.users.UserListFragment;
import com.drarodor.chapp.retrofit.chapp.AccessToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J22, J23, J25, J28: users, groups and phone contacts found, then a chat; a group's members. */
public class SearchTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume. The controller is returned, not
     * the activity, so a test can recreate it later.
     */
    private static ActivityController<SearchActivity> search(String type) {
        return Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra(SearchActivity.SEARCH_TYPE, type)).setup();
    }

    /**
     * Depends on the profile being the latest dialog shown. Any other dialog opened after the row
     * click would be pressed instead.
     */
    private static void startChatFromProfile() {
        Dialog profile = ShadowDialog.getLatestDialog();
        profile.findViewById(R.id.btn_start_chat).performClick();
    }

    @Test
    public void usersByNameThenChat() {
        signedInUser("finder");
        User quintus = newUser("Quintus", "m", "01/01/1990");
        newUser("Quinta", "f", "01/01/1990");
        SearchActivity activity = search(SearchActivity.SEARCH_USER).get();
        ListView users = activity.findViewById(R.id.lst_users);
        EditText name = activity.findViewById(R.id.txt_name);

        // Each text change starts a new search, and the counts trace the filter: lower-case
        // "quint" still matches both Quintus and Quinta.
        name.setText("quint");
        waitUntil("two users", () -> users.getAdapter().getCount() == 2);
        // "quintu" drops Quinta, leaving Quintus as the only row, which is why row 0 can be
        // checked by name.
        name.setText("quintu");
        waitUntil("one user", () -> users.getAdapter().getCount() == 1);
        assertEquals("Quintus", text(row(users, 0), R.id.txtName));
        // "quintuxx" matches nobody, so the list must empty rather than keep the last result.
        name.setText("quintuxx");
        waitUntil("nobody", () -> users.getAdapter().getCount() == 0);

        // Searching again after the empty result checks that the list fills up again from zero.
        name.setText("quintus");
        waitUntil("one user", () -> users.getAdapter().getCount() == 1);
        // The row click opens Quintus's profile dialog, which startChatFromProfile then uses.
        users.performItemClick(row(users, 0), 0, 0);
        startChatFromProfile();
        ChatActivity chat = next(ChatActivity.class);
        assertEquals("Quintus", chat.getIntent().getStringExtra(ChatActivity.FRIEND_NAME));
        // The test only checks that the private chat id contains the friend's id, leaving the rest
        // of its format free.
        assertTrue(chat.getIntent().getStringExtra(ChatActivity.PRIVATE_CHAT_ID).contains(quintus.getId()));
    }

    @Test
    public void groupsFromThreeLettersThenJoinOrLeave() {
        User me = signedInUser("joiner");
        User bob = newUser("bob", "m", "01/01/1990");
        Group fans = newGroup(bob, "Quokka fans", "public", 3, 0, 0);
        newGroup(me, "Quokka club", "public", 3, 0, 0);
        SearchActivity activity = search(SearchActivity.SEARCH_GROUP).get();
        ListView groups = activity.findViewById(R.id.lst_groups);
        EditText name = activity.findViewById(R.id.txt_name);

        // An unknown token makes the search call fail. The real token is saved and restored before
        // the next search, or every later call in this test would fail too.
        String token = AccessToken.INSTANCE.getToken();
        AccessToken.INSTANCE.setToken("token-nobody");
        name.setText("quokk");
        // A failed search changes no row count, so the test waits for the progress bar to hide,
        // and the toast is the only sign of the failure.
        waitUntil("the failed search to end", () -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        AccessToken.INSTANCE.setToken(token);
        name.setText("quokka");
        waitUntil("both groups", () -> groups.getAdapter().getCount() == 2);
        // Two letters are expected to clear the list instead of searching.
        name.setText("qu");
        waitUntil("the list cleared", () -> groups.getAdapter().getCount() == 0);
        name.setText("quokka");
        waitUntil("both groups", () -> groups.getAdapter().getCount() == 2);
        // The order of results is not fixed, so the club's index is read from its name. For
        // example, if row 0 is "Quokka fans", club is 1 and 1 - club is 0, the fans row.
        int club = text(row(groups, 0), R.id.txtName).equals("Quokka club") ? 0 : 1;

        // Tapping the avatar opens the group's properties dialog. The test waits for the delete
        // icon to become visible because me created Quokka club.
        row(groups, club).findViewById(R.id.img_avatar).performClick();
        Dialog properties = ShadowDialog.getLatestDialog();
        waitUntil("the admin's delete", () -> properties.findViewById(R.id.img_delete).getVisibility() == View.VISIBLE);
        // The next line confirms the alert that the delete opened, through its positive button.
        properties.findViewById(R.id.img_delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The properties dialog closing marks the end of the delete. The server is then asked
        // directly to confirm the club is gone from me's groups.
        waitUntil("the search again", () -> !properties.isShowing());
        assertTrue(!call(me.getId(), "GET", "api/groups/current-user", null).contains("Quokka club"));

        // Clicking the fans row, a group me did not create, must open its chat and, as the last
        // check shows, add me to it.
        groups.performItemClick(row(groups, 1 - club), 1 - club, 1 - club);
        assertEquals(fans.getId(), ((Group) next(ChatActivity.class).getIntent().getParcelableExtra(ChatActivity.GROUP)).getId());
        assertTrue(call(me.getId(), "GET", "api/groups/current-user", null).contains("Quokka fans"));
    }

    @Test
    public void contactsWhoUseTheAppAndInvites() {
        signedInUser("social");
        User ann = newUser("annie", "f", "01/01/1990");
        // CONTACTS is a static list, so it is cleared first. The provider is registered under the
        // contacts authority so the activity's queries reach it.
        ContactsOnPhone.CONTACTS.clear();
        Robolectric.setupContentProvider(ContactsOnPhone.class, ContactsContract.AUTHORITY);
        // The permission is granted and the list is empty, so the first activity must show the
        // empty-state text.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        SearchActivity none = search(SearchActivity.SEARCH_CONTACTS).get();
        settle();
        assertTrue(screenText(none).contains("No contacts"));
        // Ann's number replaces the first character of annie's id with "+". Bob's number is
        // expected to match no user.
        ContactsOnPhone.add("Ann", "+" + ann.getId().substring(1));
        ContactsOnPhone.add("Bob", "+421911000111");

        // The contacts were added after the first activity loaded, so a second activity is built
        // to read them.
        ActivityController<SearchActivity> controller = search(SearchActivity.SEARCH_CONTACTS);
        RecyclerView contacts = controller.get().findViewById(R.id.lst_contacts);
        // The wait also covers a status view in the first row, not just the count, before Ann's
        // row is read.
        waitUntil("the contacts", () -> contacts.getAdapter().getItemCount() == 2
                && contacts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_status) != null);
        View annRow = contacts.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ann", text(annRow, R.id.txt_name));
        assertEquals("Hi, I am annie", text(annRow, R.id.txt_status));
        View bobRow = contacts.findViewHolderForAdapterPosition(1).itemView;
        // A contact that matches no user has no status view, and tapping its row starts an SMS
        // invite instead of a profile.
        assertEquals(null, bobRow.findViewById(R.id.txt_status));

        bobRow.findViewById(R.id.layout_row).performClick();
        Intent invite = shadowOf(app).getNextStartedActivity();
        assertEquals("+421911000111", invite.getStringExtra("address"));
        assertEquals("Join me on Chapp!", invite.getStringExtra("sms_body"));

        // Once the permission is denied, the contacts can no longer be read. Both rows still
        // appearing after recreate shows they were kept across it, and a count of exactly one
        // SearchContactFragment shows the recreate did not add a second.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SearchContactFragment).count());
        RecyclerView restored = controller.get().findViewById(R.id.lst_contacts);
        waitUntil("the kept contacts", () -> restored.getAdapter().getItemCount() == 2);

        // Ann's restored row still opens the profile and then the chat with annie.
        restored.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_row).performClick();
        startChatFromProfile();
        assertEquals("annie", next(ChatActivity.class).getIntent().getStringExtra(ChatActivity.FRIEND_NAME));
    }

    @Test
    public void groupMembersThenChat() {
        User me = signedInUser("member");
        User bob = newUser("bobby", "m", "01/01/1990");
        Group group = newGroup(bob, "Members only", "private", 1, 0, 0);
        // me joins bob's private group, so the member list holds two entries.
        join(me, group);
        // setup() followed by recreate() checks that the rebuilt activity does not stack a second
        // UserListFragment.
        UserListActivity members = Robolectric.buildActivity(UserListActivity.class, new Intent().putExtra(UserListActivity.GROUP_ID, group.getId())
                .putExtra(UserListActivity.GROUP_NAME, group.getName())).setup().recreate().get();
        assertEquals(1, members.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof UserListFragment).count());
        RecyclerView list = members.findViewById(R.id.lst_users);
        waitUntil("the members", () -> list.getAdapter().getItemCount() == 2);
        // settle lets pending work finish before the first row's name is read. bobby is expected
        // first.
        settle();
        assertEquals("bobby", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.txt_name));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        startChatFromProfile();
        assertEquals("bobby", next(ChatActivity.class).getIntent().getStringExtra(ChatActivity.FRIEND_NAME));
        // Starting the chat from the member list is expected to finish that activity.
        assertTrue(members.isFinishing());
    }
}
