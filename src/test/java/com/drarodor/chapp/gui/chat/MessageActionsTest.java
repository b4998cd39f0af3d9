/*
 * Opens a group holding four messages from another member: a voice clip, a video, an image and a
 * text. It then checks what taps and long presses on them do. The voice plays, and a failing
 * source leaves no spinner. The video goes to a viewer as a file path, and the image opens
 * ImageActivity. The avatar opens a profile with no chat button, and the text's popup menu copies
 * or reports it. popupPick reads the latest popup window, so it must follow a long click.
 */
package com.drarodor.chapp.gui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.media.ImageActivity;
import com.drarodor.chapp.retrofit.chapp.BaseClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Collections;

/** J15: voice plays, a video downloads to the player, an image opens, profile, copy and report. */
public class MessageActionsTest extends AppTest {

    /** Picks an entry of the popup menu the app showed last. */
    private void popupPick(int entry) {
        // Settles so the popup opened by the long click is shown before its list is read.
        settle();
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        items.performItemClick(items.getChildAt(entry), entry, entry);
    }

    @Test
    public void playOpenCopyAndReport() {
        User me = signedInUser("viewer");
        User bob = newUser("bob", "m", "01/01/1990");
        Group group = newGroup(bob, "Media", "public", 3, 48.1, 17.1);
        join(me, group);
        String voice = sendFile(bob, "groups", group.getId(), GroupMessage.AUDIO);
        String video = sendFile(bob, "groups", group.getId(), GroupMessage.VIDEO);
        String image = sendFile(bob, "groups", group.getId(), GroupMessage.IMAGE);
        sendText(bob, "groups", group.getId(), "copy me");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers a 3000 ms clip for one exact source: the storage URL plus the media id, with
        // the viewer's token header; any other Uri or headers find no media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(BaseClient.getStorageUrl() + voice),
                Collections.singletonMap("X-Authorization-Firebase", "token-" + me.getId())), new ShadowMediaPlayer.MediaInfo(3000, 0));

        ChatActivity chat = GroupChatTest.openGroupChat(group).get();
        RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
        waitUntil("the messages", () -> list.getAdapter().getItemCount() == 4);

        row(list, 0).findViewById(R.id.btn_play_stop).performClick();
        // A SeekBar max of 3000 shows the player was prepared on that registered source.
        waitUntil("the voice to play", () -> ((SeekBar) row(list, 0).findViewById(R.id.seekbar)).getMax() == 3000);
        row(list, 0).findViewById(R.id.btn_play_stop).performClick();
        // The same source now throws IOException, so the third press fails, and the progress bar
        // must still end hidden.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(BaseClient.getStorageUrl() + voice),
                Collections.singletonMap("X-Authorization-Firebase", "token-" + me.getId())), new IOException("offline"));
        row(list, 0).findViewById(R.id.btn_play_stop).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.progressBar).getVisibility());

        row(list, 1).performClick();
        waitUntil("the video player", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
        assertTrue(player.getData().getPath().endsWith("/" + video));

        row(list, 2).performClick();
        assertEquals(image, next(ImageActivity.class).getIntent().getStringExtra("mediaId"));

        // bob's avatar on row 0 opens his profile, and the start-chat button must stay hidden
        // there.
        row(list, 0).findViewById(R.id.messengerLeftImageView).performClick();
        waitUntil("bob's profile", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog profile = ShadowDialog.getLatestDialog();
        assertEquals("bob", text(profile.getWindow().getDecorView(), R.id.txt_nickname));
        assertEquals(View.GONE, profile.findViewById(R.id.btn_start_chat).getVisibility());
        profile.dismiss();

        row(list, 3).performLongClick();
        // Entry 0 of the long-press menu copies the message text to the clipboard.
        popupPick(0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(list, 3).performLongClick();
        // Entry 1 opens the report dialog naming the author as "#bob"; confirming must store
        // exactly one reported message.
        popupPick(1);
        Dialog report = ShadowDialog.getLatestDialog();
        assertEquals("#bob", text(report.getWindow().getDecorView(), R.id.txt_reported_user));
        report.findViewById(R.id.btn_yes).performClick();
        waitUntil("the report", () -> "Message reported".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.backend().reportedMessageIds(group.getId()).size());
        // The video send also left a file stored under its id plus "-image".
        assertNotNull(server.backend().file(video + "-image"));
    }
}
