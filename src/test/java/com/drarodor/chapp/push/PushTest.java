/*
 * Sends pushes to MyFirebaseMessagingService as intents, then checks the notifications posted, the
 * badge count kept by SharedPrefUtil, and where a tap leads. Before each push, a test writes
 * friendId, and in one case isInForeground, into the default shared preferences. A different
 * friend lets the notification through, while the same friend in the foreground suppresses it. tap
 * replays the notification's content intent through the splash, onboarding and main screens in
 * that order, ending at ChatActivity.
 */
package com.drarodor.chapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.MyFirebaseMessagingService;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.gui.chat.ChatActivity;
import com.drarodor.chapp.gui.main.MainActivity;
import com.drarodor.chapp.gui.onboarding.OnboardingActivity;
import com.drarodor.chapp.gui.onboarding.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J33: a push shows a notification (not for the open chat) and raises the badge; a tap opens the chat. */
public class PushTest extends AppTest {

    /** Delivers a push as the messaging stand-in does: an intent to the app's service. */
    private static void push(String chatId, String friendId, String friendName, String text, boolean invitation) {
        // Every extra is a string, isInvitation included. For an invitation, chatId carries a
        // group id.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("chatId", chatId)
                .putExtra("friendId", friendId).putExtra("friendName", friendName).putExtra("messageText", text)
                .putExtra("isInvitation", String.valueOf(invitation));
        // A fresh service is built on every push, so only state kept outside the service, such as
        // the badge count, carries from one push to the next.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Posted notifications are read back through this manager's Robolectric shadow.
     */
    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the notification: Splash, the login check and the main screen, which opens the chat. */
    private ChatActivity tap(Notification notification) {
        // The saved intent is what the notification's PendingIntent launches. Starting the splash
        // screen with it and following each next activity walks the same chain a user's tap would.
        start(SplashActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        next(OnboardingActivity.class);
        next(MainActivity.class);
        return next(ChatActivity.class);
    }

    @Test
    public void privateMessageNotifiesAndOpensItsChat() {
        User me = signedInUser("pushed");
        User bob = newUser("bob", "m", "01/01/1990");
        String chatId = newChat(bob, me);
        // A friendId naming another chat means this chat is not the one open, so the push must
        // notify.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("friendId", "someone else").commit();

        push(chatId, bob.getId(), "bob", "hello", false);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("bob: hello", shadowOf(notification).getContentText().toString());
        // The badge counts pushes: 1 after the first, 2 after the second, with no tap in between.
        assertEquals(1, SharedPrefUtil.getBadgeCount(app));
        push(chatId, bob.getId(), "bob", "again", false);
        assertEquals(2, SharedPrefUtil.getBadgeCount(app));

        ChatActivity chat = tap(notification);
        assertEquals(chatId, chat.getIntent().getStringExtra(ChatActivity.PRIVATE_CHAT_ID));
        assertEquals("bob", chat.getIntent().getStringExtra(ChatActivity.FRIEND_NAME));
    }

    @Test
    public void noNotificationForTheOpenChat() {
        User me = signedInUser("reading");
        User bob = newUser("bob", "m", "01/01/1990");
        String chatId = newChat(bob, me);
        // Both values together describe bob's chat as open and in the foreground.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("friendId", bob.getId())
                .putBoolean("isInForeground", true).commit();

        push(chatId, bob.getId(), "bob", "hello", false);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void invitationOpensTheGroupChat() {
        User me = signedInUser("invited");
        User bob = newUser("bob", "m", "01/01/1990");
        Group group = newGroup(bob, "Party", "private", 0, 0, 0);
        // bob adds me to the private group on the server before the invitation arrives, so the
        // group can be opened.
        call(bob.getId(), "POST", "api/groups/" + group.getId() + "/members/" + me.getId(), null);

        // For an invitation, the chat id is the group id and the friend name is the group's name.
        push(group.getId(), bob.getId(), "Party", "join us", true);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        ChatActivity chat = tap(notification);
        // A group chat receives a Group parcelable instead of the private chat extras.
        assertEquals(group.getId(), ((Group) chat.getIntent().getParcelableExtra(ChatActivity.GROUP)).getId());
    }
}
