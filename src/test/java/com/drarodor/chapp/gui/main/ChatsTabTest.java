/*
 * Exercises the private chats tab of the main screen, using chats and messages prepared through
 * the backend before the screen starts. The first test follows one partner's row as messages
 * arrive live, and checks the unread badge and a refresh that fails on a rejected token. It also
 * opens the chat from the row and from the partner's profile dialog. The second test removes one
 * chat and then blocks the other partner, checking the toasts and the server's blocked list. The
 * AccessToken value is swapped out and restored by hand around the failing requests.
 */
package com.drarodor.chapp.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.chat.ChatActivity;
import com.drarodor.chapp.gui.main.chats.ChatsFragment;
import com.drarodor.chapp.retrofit.chapp.AccessToken;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J7, J8: the private chats tab, its live rows and unread counts, opening, removing, blocking. */
public class ChatsTabTest extends AppTest {

    /**
     * Settles, then takes the first child fragment of the main fragment, the chats tab, looking it
     * up again on each call instead of caching it.
     */
    private static ChatsFragment chatsTab(MainActivity main) {
        settle();
        Fragment allChats = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        return (ChatsFragment) allChats.getChildFragmentManager().getFragments().get(0);
    }

    /**
     * Scans every row for the one whose user name equals partner, so checks do not depend on row
     * order, and throws AssertionError naming the partner when no row matches.
     */
    private static View rowOf(ListView list, String partner) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(row(list, i), R.id.txtUserName).equals(partner)) return row(list, i);
        }
        throw new AssertionError("no row for " + partner);
    }

    @Test
    public void chatsShowLastMessagesAndUnreadCountsAndOpen() {
        User me = signedInUser("meo");
        User bob = newUser("bob", "m", "01/01/1990");
        // Bob sends two messages and ann's chat has none, so only bob's row should carry an unread
        // badge.
        String bobChat = newChat(bob, me);
        sendText(bob, "private-chats", bobChat, "hi");
        sendText(bob, "private-chats", bobChat, "are you there");
        newChat(newUser("ann", "f", "01/01/1992"), me);

        MainActivity main = start(MainActivity.class, new Intent());
        ListView list = chatsTab(main).getView().findViewById(R.id.lst_items);
        // Both rows and bob's latest text arrive asynchronously, so the wait covers the row count
        // and the last message together.
        waitUntil("bob's last message", () -> list.getAdapter().getCount() == 2
                && text(rowOf(list, "bob"), R.id.txtLastMessage).equals("are you there"));
        // Bob's chat, which holds the newest message, is expected first.
        assertEquals("bob", text(row(list, 0), R.id.txtUserName));
        assertEquals("#bob", text(rowOf(list, "bob"), R.id.txtLastMessageName));
        // Both of bob's messages are unread, so his badge reads 2, while ann's badge is hidden
        // with GONE rather than showing 0.
        assertEquals("2", text(rowOf(list, "bob"), R.id.txt_new_messages_count));
        assertEquals(View.GONE, rowOf(list, "ann").findViewById(R.id.txt_new_messages_count).getVisibility());

        // A message sent while the tab is open updates the row live, and the badge grows to 3.
        sendText(bob, "private-chats", bobChat, "hello");
        waitUntil("the new message", () -> text(rowOf(list, "bob"), R.id.txtLastMessage).equals("hello"));
        assertEquals("3", text(rowOf(list, "bob"), R.id.txt_new_messages_count));
        // A refresh with the real token must leave the counts intact, and the next refresh runs
        // with a token the backend does not accept.
        chatsTab(main).onRefresh();
        settle();
        String token = AccessToken.INSTANCE.getToken();
        AccessToken.INSTANCE.setToken("token-nobody");
        chatsTab(main).onRefresh();
        SwipeRefreshLayout refresh = chatsTab(main).getView().findViewById(R.id.users_tab_swipe_refresh_layout);
        // The swipe indicator must stop even when the refresh fails, and the failure is reported
        // by toast.
        waitUntil("the failed refresh to end", () -> !refresh.isRefreshing());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        // Once the saved token is restored, live updates still arrive after the failed refresh,
        // and the count reaches 4 instead of resetting.
        AccessToken.INSTANCE.setToken(token);
        sendText(bob, "private-chats", bobChat, "again");
        waitUntil("the next message", () -> text(rowOf(list, "bob"), R.id.txtLastMessage).equals("again"));
        assertEquals("4", text(rowOf(list, "bob"), R.id.txt_new_messages_count));

        // Tapping the row opens the chat with its id and the partner's nickname as extras.
        list.performItemClick(rowOf(list, "bob"), 0, 0);
        ChatActivity chat = next(ChatActivity.class);
        assertEquals(bobChat, chat.getIntent().getStringExtra(ChatActivity.PRIVATE_CHAT_ID));
        assertEquals("bob", chat.getIntent().getStringExtra(ChatActivity.FRIEND_NAME));

        // The avatar opens a profile dialog that fills in asynchronously, so the wait needs both a
        // dialog and its nickname view, and start chat must reuse the existing chat id.
        rowOf(list, "bob").findViewById(R.id.img_avatar).performClick();
        waitUntil("the profile", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_nickname) != null);
        assertEquals("Hi, I am bob", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_status));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_chat).performClick();
        assertEquals(bobChat, next(ChatActivity.class).getIntent().getStringExtra(ChatActivity.PRIVATE_CHAT_ID));
    }

    /**
     * Removes the first row's chat, then blocks the remaining partner, whose chat is removed as
     * well.
     */
    @Test
    public void removeAChatOrBlockAndRemove() {
        User me = signedInUser("mea");
        User bob = newUser("bob", "m", "01/01/1990");
        User ann = newUser("ann", "f", "01/01/1992");
        newChat(bob, me);
        newChat(ann, me);
        MainActivity main = start(MainActivity.class, new Intent());
        ListView list = chatsTab(main).getView().findViewById(R.id.lst_items);
        waitUntil("the chats", () -> list.getAdapter().getCount() == 2);

        // The long-click listener is called directly with a null view, since only position 0 is
        // needed, and the name is read before removal to show later that the remaining row is the
        // other partner.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        String first = text(row(list, 0), R.id.txtUserName);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_remove_user).performClick();
        waitUntil("the reload", () -> list.getAdapter().getCount() == 1);
        assertEquals("Chat removed", ShadowToast.getTextOfLatestToast());

        String second = text(row(list, 0), R.id.txtUserName);
        assertTrue(!first.equals(second));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_block_user).performClick();
        waitUntil("the reload", () -> list.getAdapter().getCount() == 0);
        assertEquals("User blocked and chat removed", ShadowToast.getTextOfLatestToast());
        // The blocked list, fetched as raw JSON, must hold the blocked partner's nickname.
        String blocked = call(me.getId(), "GET", "api/blocked-users/current-user", null);
        assertTrue(blocked, blocked.contains("\"nickname\":\"" + second + "\""));
    }
}
