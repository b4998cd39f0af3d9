/*
 * Exercises the group chat screen against the test server. The first test opens a group and
 * expects the newest page of messages, then new messages arriving live, then older ones loaded by
 * a drag at the top, and a hidden input for a read-only group. The second test sends text, a
 * gallery photo, a captured video and a voice recording, and checks what is stored in the room.
 * openGroupChat, dragDown and messages are package-level helpers, also called from GroupAdminTest,
 * MessageActionsTest and PrivateChatTest.
 */
package com.drarodor.chapp.gui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J13, J14: a group chat opens with its last messages, goes live, pages back, and sends. */
public class GroupChatTest extends AppTest {

    /**
     * Starts ChatActivity in group mode with the Group as an extra, and setup() takes it through
     * create, start and resume so callers get a visible screen.
     */
    static ActivityController<ChatActivity> openGroupChat(Group group) {
        Intent intent = new Intent().putExtra(ChatActivity.CHAT_TYPE, ChatActivity.CHAT_TYPE_GROUP).putExtra(ChatActivity.GROUP, group);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    /** A short drag on the list that ends with it at rest, as a finger scrolling up would. */
    static void dragDown(RecyclerView list) {
        // All three events share one down time; the finger moves 60 px down over 400 ms and lifts
        // at the same point, so the list ends at rest.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_MOVE, 100, 160, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 800, MotionEvent.ACTION_UP, 100, 160, 0));
    }

    /**
     * Reads every child under path as a GroupMessage, in the snapshot's order, which the
     * send-order checks rely on.
     */
    static List<GroupMessage> messages(String path) {
        List<GroupMessage> messages = new ArrayList<>();
        DataSnapshot snapshot = firebase(path);
        for (DataSnapshot message : snapshot.getChildren()) {
            messages.add(message.getValue(GroupMessage.class));
        }
        return messages;
    }

    @Test
    public void opensLiveAndPagesBack() {
        User bob = newUser("bob", "m", "01/01/1990");
        User me = signedInUser("reader");
        Group readers = newGroup(bob, "Readers", "public", 2, 48.1, 17.1);
        join(me, readers);
        // Twelve messages are more than one page, so the chat must first show only the last 10.
        for (int i = 1; i <= 12; i++) {
            sendText(bob, "groups", readers.getId(), "m" + i);
        }
        ChatActivity chat = openGroupChat(readers).get();
        RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
        assertEquals("Readers", text(chat.findViewById(R.id.toolbar), R.id.txt_toolbar_title));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.inputLayout).getVisibility());
        waitUntil("the last page", () -> list.getAdapter().getItemCount() == 10);

        // A message sent after opening must arrive without a reload, making 11.
        sendText(bob, "groups", readers.getId(), "m13");
        waitUntil("the live message", () -> list.getAdapter().getItemCount() == 11);
        // A drag while scrolled to the top loads the older page, adding m1 and m2 for 13, and m1
        // must then be first.
        list.scrollToPosition(0);
        settle();
        dragDown(list);
        waitUntil("the older messages", () -> list.getAdapter().getItemCount() == 13);
        list.scrollToPosition(0);
        settle();
        assertEquals("m1", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.messageTextView));

        // In a public_read_only group the member gets no input layout.
        Group announcements = newGroup(bob, "News", "public_read_only", 6, 48.1, 17.1);
        join(me, announcements);
        assertEquals(View.GONE, openGroupChat(announcements).get().findViewById(R.id.inputLayout).getVisibility());
    }

    @Test
    public void sendsTextPhotoVideoAndVoice() throws Exception {
        User me = signedInUser("sender");
        Group group = newGroup(me, "Senders", "public", 0, 48.1, 17.1);
        // Permissions are granted up front so no permission request interrupts the media flows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri photo = galleryPhoto();
        // Makes the video capture action resolvable so the video choice can start an activity for
        // result.
        installApp("camera", new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE));
        // recreate() rebuilds the activity; exactly one GroupChatFragment must exist afterwards,
        // not a restored one next to a new one.
        ActivityController<ChatActivity> controller = openGroupChat(group).recreate();
        ChatActivity chat = controller.get();
        assertEquals(1, chat.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof GroupChatFragment).count());
        RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
        String room = "rooms/" + group.getId() + "/messages";

        EditText input = chat.findViewById(R.id.messageEditText);
        input.setText("hello group");
        chat.findViewById(R.id.sendButton).performClick();
        waitUntil("the text in the list", () -> list.getAdapter().getItemCount() == 1);
        // Sending must clear the input box.
        assertEquals("", input.getText().toString());
        assertEquals("hello group", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.txt_message));

        chat.findViewById(R.id.sendMediaButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        answer(controller, new Intent().setData(photo));
        waitUntil("the photo", () -> list.getAdapter().getItemCount() == 2);
        // Waits for the upload progress bar to hide before the next send.
        waitUntil("the progress to go", () -> chat.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        chat.findViewById(R.id.sendMediaButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(chat).peekNextStartedActivityForResult().intent.getAction());
        answer(controller, new Intent());
        waitUntil("the video", () -> list.getAdapter().getItemCount() == 3);

        chat.findViewById(R.id.sendMediaButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        android.app.Dialog recorder = ShadowDialog.getLatestDialog();
        recorder.findViewById(R.id.btn_record_stop_play).performClick();
        recorder.findViewById(R.id.btn_record_stop_play).performClick();
        recorder.findViewById(R.id.btn_send).performClick();
        waitUntil("the voice message", () -> list.getAdapter().getItemCount() == 4);

        List<GroupMessage> sent = messages(room);
        // The four sends in order (text, photo, video, voice) are stored with type ids 0, 3, 2, 1.
        assertEquals("0 3 2 1", sent.get(0).getTypeId() + " " + sent.get(1).getTypeId() + " "
                + sent.get(2).getTypeId() + " " + sent.get(3).getTypeId());
        assertEquals("sender", sent.get(1).getName());
        // The photo's media id must name a stored file, and so must the video's id with "-image"
        // appended.
        assertNotNull(server.backend().file(sent.get(1).getMediaId()));
        assertNotNull(server.backend().file(sent.get(2).getMediaId() + "-image"));
    }
}
