/*
 * Handles incoming push data messages. It reads the chat id, friend id and name, message text and
 * invitation flag from the payload. It works out which user the message is for and builds a
 * PendingIntent that opens SplashActivity with those values. It posts a notification for
 * invitations, or for chat messages addressed to the signed-in user whose friend id differs from
 * the stored "friendId" preference. After that it raises the app icon badge count. A second path
 * downloads an avatar on a background thread and posts the notification with it as the icon.
 */
package com.drarodor.chapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.gui.onboarding.SplashActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFMService";
    public static final int MESSAGE_NOTIFICATION_ID = 435344;
    /**
     * The same id is used to create the channel and to build each notification on it, so the two
     * must stay equal.
     */
    private static final String CHANNEL_ID = "messages";
    private FirebaseAuth firebaseAuth;

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        // Any exception in the block is swallowed. A missing chatId, or a missing signed-in user
        // for an invitation, ends processing with no notification and no badge change.
        // super.onMessageReceived still runs.
        try {

            Log.d(getClass().getName(), remoteMessage.toString());

            final String chatId = remoteMessage.getData().get("chatId");
            final String friendId = remoteMessage.getData().get("friendId");
            final String friendName = remoteMessage.getData().get("friendName");
            final String messageText = remoteMessage.getData().get("messageText");
            // Boolean.valueOf gives true only for "true", ignoring case. An absent key or any
            // other value means a normal chat message.
            final boolean isInvitation = Boolean.valueOf(remoteMessage.getData().get("isInvitation"));

            // The chat id is expected to hold the two participant ids joined by "-". For chatId
            // "a-b" and friendId "a", the receiver is "b". If there is no second part and friendId
            // equals the first, ids[1] throws and the catch ends processing.
            String[] ids = chatId.split("-");
            String chatReceiverId;

            firebaseAuth = FirebaseAuth.getInstance();

            if (!isInvitation) {
                if (ids[0].equals(friendId))
                    chatReceiverId = ids[1];
                else
                    chatReceiverId = ids[0];
            } else {
                // An invitation is treated as addressed to whoever is signed in.
                chatReceiverId = firebaseAuth.getCurrentUser().getUid();
            }

            // SINGLE_TOP reuses an existing SplashActivity at the top of the stack instead of
            // stacking a new one. The bundle carries the chat fields for it to read.
            final Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            final Bundle bundle = new Bundle();
            bundle.putBoolean("isInvitation", isInvitation);
            bundle.putString("chatId", chatId);
            bundle.putString("friendId", friendId);
            bundle.putString("friendName", friendName);

            intent.putExtras(bundle);

            // The current time, cut to int, serves as the request code, which keeps each
            // notification's PendingIntent distinct. FLAG_CANCEL_CURRENT replaces any earlier
            // PendingIntent with that same code.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // The stored friendId, default "0", decides below whether a chat message is shown. The
            // isInForeground flag is only logged.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            Log.d("friendId", pref.getString("friendId", "0"));
            Log.d("friendId", friendId);
            Log.d("equal", String.valueOf(!pref.getString("friendId", "0").equals(friendId)));
            Log.d("equal", String.valueOf(!pref.getBoolean("isInForeground", false)));
            Log.d("message", messageText);

            // Invitations always notify. A chat message notifies only when the sender differs from
            // the stored friendId, a user is signed in and that user is the computed receiver. For
            // example, with "b" signed in, a message in chat "a-b" from "a" notifies unless the
            // stored friendId is "a".
            if (isInvitation) {
                createNotification(friendId, getResources().getString(R.string.new_message), friendName + ": " + messageText, pendingIntent);
            } else if (!pref.getString("friendId", "0").equals(friendId) &&
                    firebaseAuth.getCurrentUser() != null && chatReceiverId.equals(firebaseAuth.getCurrentUser().getUid())) {
                createNotification(friendId, getResources().getString(R.string.new_message), friendName + ": " + messageText, pendingIntent);
            }

            // The badge goes up even when no notification was shown. The count is kept, so the next
            // message counts on from it.
            int badgeCount = SharedPrefUtil.getBadgeCount(getApplicationContext()) + 1;
            SharedPrefUtil.setBadgeCount(badgeCount, getApplicationContext());
            ShortcutBadger.applyCount(getApplicationContext(), badgeCount);

        } catch (Exception e) {
        }
        // Placed after the try, so it runs whether or not the handling above failed.
        super.onMessageReceived(remoteMessage);
    }

    /**
     * Posts a plain notification on the "messages" channel. Its id comes from the friend id, so
     * each friend has at most one notification at a time.
     */
    private void createNotification(String friendId, String title, String message, PendingIntent pendingIntent) {

        Context context = getBaseContext();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 the channel is created on every call, with the title as its name.
            // Creating a channel whose id already exists does not add a second one.
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent);

        Notification notification = mBuilder.build();
        // With auto-cancel set, the notification is removed when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Using friendId.hashCode() as the id makes a new message from the same friend replace the
        // earlier notification, while different friends stack. Two friend ids with the same hash
        // would also replace each other.
        mNotificationManager.notify(friendId.hashCode(), notification);
    }

    /**
     * Downloads and decodes an image. It returns null when the connection or read fails with an
     * IOException, or when the data cannot be decoded. It does network I/O on the calling thread,
     * so it must not run on the main thread; CreateNotificationWithUserImage calls it from
     * doInBackground.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        Bitmap myBitmap = null;
        try {
            Log.d("image url", strURL);
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return myBitmap;
    }

    /**
     * Inflates R.layout.notification_layout into RemoteViews for this package and returns it
     * unchanged.
     */
    private RemoteViews getComplexNotificationView() {
        RemoteViews notificationView = new RemoteViews(
                getPackageName(),
                R.layout.notification_layout);

        return notificationView;
    }

    /**
     * An AsyncTask that fetches the avatar in doInBackground, then builds and posts the
     * notification in onPostExecute on the main thread. The constructor stores everything the
     * notification needs.
     */
    private class CreateNotificationWithUserImage extends AsyncTask {
        private PendingIntent intent;
        private String friendId, title, message, avatarUrl;

        public CreateNotificationWithUserImage(String avatarUrl, String title, String message, PendingIntent intent, String friendId) {
            this.avatarUrl = avatarUrl;
            this.title = title;
            this.message = message;
            this.intent = intent;
            this.friendId = friendId;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return getBitmapFromURL(avatarUrl);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        protected void onPostExecute(Object result) {

            // The result is null when the download failed.
            Bitmap myBitmap = (Bitmap) result;
            Context context = getBaseContext();

            Notification.Builder mBuilder;

            // The cropped avatar becomes the small icon when Utils.getCroppedBitmap returns
            // non-null; otherwise the launcher icon is used. Icon.createWithBitmap needs API 23,
            // hence the @RequiresApi(M) on this method.
            if (Utils.getCroppedBitmap(myBitmap) != null) {
                //Convert the bitmap for the icon
                mBuilder = new Notification.Builder(context)
                        .setSmallIcon(Icon.createWithBitmap(Utils.getCroppedBitmap(myBitmap)))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setTicker(message)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(intent);
            } else {
                mBuilder = new Notification.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setTicker(message)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(intent);
            }

            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // It uses the same friend-based id as createNotification, so the two paths replace
            // each other's notification for the same friend.
            mNotificationManager.notify(friendId.hashCode(), notification);
        }
    }

}
