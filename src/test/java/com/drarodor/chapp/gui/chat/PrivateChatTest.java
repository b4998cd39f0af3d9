/*
 * Checks the private chat screen between the signed-in user and one other user, opened with the
 * friend's nickname, avatar and chat id. The first test follows the same flow as the group chat:
 * last page, live message, then older messages. It also opens the friend's profile from the
 * toolbar logo and sends text, photo and voice, checking stored type ids and the sender. The
 * second test covers the sent and seen ticks driven by the friend's last-seen time, the typing
 * flags both ways, and the preferences kept while the chat is open.
 */
package com.drarodor.chapp.gui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** J17: a private chat between two users, with sending, paging, seen marks and typing. */
public class PrivateChatTest extends AppTest {

    /**
     * Unlike group mode, no User or Group object is passed: just the chat id and the friend's
     * display data.
     */
    private static ActivityController<ChatActivity> openPrivateChat(User friend, String chatId) {
        Intent intent = new Intent().putExtra(ChatActivity.CHAT_TYPE, ChatActivity.CHAT_TYPE_PRIVATE)
                .putExtra(ChatActivity.FRIEND_NAME, friend.getNickname()).putExtra(ChatActivity.FRIEND_AVATAR, friend.getAvatarUrl())
                .putExtra(ChatActivity.PRIVATE_CHAT_ID, chatId);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    @Test
    public void chatShowsPagesAndSendsTextPhotoAndVoice() throws Exception {
        User me = signedInUser("meg");
        User bob = newUser("bob", "m", "01/01/1990");
        String chatId = newChat(me, bob);
        // Twelve messages from bob fill more than a page: the screen first shows the last 10,
        // ending with p12 at row 9.
        for (int i = 1; i <= 12; i++) {
            sendText(bob, "private-chats", chatId, "p" + i);
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri photo = galleryPhoto();
        ActivityController<ChatActivity> controller = openPrivateChat(bob, chatId);
        ChatActivity chat = controller.get();
        RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
        assertEquals("bob", text(chat.findViewById(R.id.toolbar), R.id.txt_toolbar_title));
        waitUntil("the last page", () -> list.getAdapter().getItemCount() == 10);
        assertEquals("p12", text(row(list, 9), R.id.messageTextView));

        // p13 arrives live as row 10; a drag at the top then loads p1 and p2, for 13 rows.
        sendText(bob, "private-chats", chatId, "p13");
        waitUntil("the live message", () -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(0);
        settle();
        GroupChatTest.dragDown(list);
        waitUntil("the older messages", () -> list.getAdapter().getItemCount() == 13);
        assertEquals("p1", text(row(list, 0), R.id.messageTextView));

        // Clicks the logo only once a listener is attached, since a click before that would do
        // nothing.
        waitUntil("bob's profile in the toolbar", () -> chat.findViewById(R.id.logo).hasOnClickListeners());
        chat.findViewById(R.id.logo).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        assertEquals("bob", text(profile.getWindow().getDecorView(), R.id.txt_nickname));
        profile.dismiss();

        ((EditText) chat.findViewById(R.id.messageEditText)).setText("hi bob");
        chat.findViewById(R.id.sendButton).performClick();
        waitUntil("my message", () -> list.getAdapter().getItemCount() == 14);
        assertEquals("hi bob", text(row(list, 13), R.id.txt_message));

        chat.findViewById(R.id.sendMediaButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        answer(controller, new Intent().setData(photo));
        waitUntil("my photo", () -> list.getAdapter().getItemCount() == 15);
        assertNotNull(row(list, 14).findViewById(R.id.img_image));

        chat.findViewById(R.id.sendMediaButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        Dialog recorder = ShadowDialog.getLatestDialog();
        recorder.findViewById(R.id.btn_record_stop_play).performClick();
        recorder.findViewById(R.id.btn_record_stop_play).performClick();
        recorder.findViewById(R.id.btn_send).performClick();
        waitUntil("my voice message", () -> list.getAdapter().getItemCount() == 16);
        assertNotNull(row(list, 15).findViewById(R.id.btn_play_stop));

        // Indices 13 to 15 are my three sends, stored as 0, 3, 1, and the voice message carries my
        // user id.
        List<GroupMessage> sent = GroupChatTest.messages("user-chats/" + chatId + "/messages");
        assertEquals("0 3 1", sent.get(13).getTypeId() + " " + sent.get(14).getTypeId() + " " + sent.get(15).getTypeId());
        assertEquals(me.getId(), sent.get(15).getUserId());
    }

    @Test
    public void seenMarksTypingAndNoNotificationsWhileOpen() {
        User me = signedInUser("sam");
        User bob = newUser("bob", "m", "01/01/1990");
        String chatId = newChat(bob, me);
        sendText(me, "private-chats", chatId, "are you awake");
        sendText(bob, "private-chats", chatId, "yes");

        ChatActivity chat = openPrivateChat(bob, chatId).get();
        RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
        waitUntil("the messages", () -> list.getAdapter().getItemCount() == 2);
        // Opening the chat records my last-seen time; until bob records his, my message shows sent
        // and not seen.
        waitUntil("my last-seen time", () -> firebase("user-chats/" + chatId + "/lastSeen/" + me.getId()).exists());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.img_sent).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.img_seen).getVisibility());
        // bob's last-seen update through the API must flip row 0 from the sent tick to the seen
        // tick.
        call(bob.getId(), "PUT", "api/private-chats/" + chatId + "/last-seen", null);
        waitUntil("bob to have seen it", () -> row(list, 0).findViewById(R.id.img_seen).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.img_sent).getVisibility());

        // Setting bob's typing flag true shows "bob is typing"; setting it false hides the line
        // again.
        FirebaseDatabase.getInstance().getReference().child("user-chats").child(chatId).child("typing")
                .updateChildren(Collections.<String, Object>singletonMap(bob.getId(), true));
        waitUntil("bob typing", () -> chat.findViewById(R.id.txt_typing).getVisibility() == View.VISIBLE);
        assertEquals("bob is typing", text(chat.getWindow().getDecorView(), R.id.txt_typing));
        FirebaseDatabase.getInstance().getReference().child("user-chats").child(chatId).child("typing")
                .updateChildren(Collections.<String, Object>singletonMap(bob.getId(), false));
        waitUntil("bob done typing", () -> chat.findViewById(R.id.txt_typing).getVisibility() == View.GONE);

        ((EditText) chat.findViewById(R.id.messageEditText)).setText("typing now");
        // Typing sets my flag true; after 1100 ms of idle main-looper time with no more input, it
        // must turn false.
        waitUntil("my typing flag", () -> Boolean.TRUE.equals(firebase("user-chats/" + chatId + "/typing/" + me.getId()).getValue()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitUntil("my typing to end", () -> Boolean.FALSE.equals(firebase("user-chats/" + chatId + "/typing/" + me.getId()).getValue()));

        // While the chat is open, the default preferences hold isInForeground true and friendId as
        // bob's id.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("isInForeground", false));
        assertEquals(bob.getId(), prefs.getString("friendId", null));
    }
}
