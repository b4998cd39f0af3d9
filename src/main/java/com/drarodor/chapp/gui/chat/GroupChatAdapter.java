/*
 * Backs a RecyclerView that shows one group chat's text, image, audio and video messages, placing
 * the signed-in user's messages on the right and everyone else's on the left. Messages come in
 * through addMessage or addWithCheckAndScroll, both of which skip ids already seen.
 * getItemViewType picks a layout from the message type, the sender and whether the row above has
 * the same sender, and onBindViewHolder passes the message and the one before it to the matching
 * holder's bind. The adapter and its static holders share static state: the message list, avatar
 * URLs, context and callback. Media load from BaseClient's storage URL through Glide or
 * MediaPlayer, and user actions go out through GroupChatAdapterInterface.
 */
package com.drarodor.chapp.gui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.gui.media.ImageActivity;
import com.drarodor.chapp.retrofit.chapp.AccessToken;
import com.drarodor.chapp.retrofit.chapp.BaseClient;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.glide.transformations.CropCircleTransformation;
import jp.wasabeef.glide.transformations.MaskTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class GroupChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Ten view-type codes, 0 to 9. getItemViewType returns each of them, and both
     * onCreateViewHolder and onBindViewHolder have a case for each, so adding a type means
     * touching all three methods.
     */
    private static final int TYPE_LEFT_IMAGE_NO_AVATAR = 1;
    private static final int TYPE_RIGHT_MESSAGE = 2;
    private static final int TYPE_RIGHT_IMAGE = 3;
    private static final int TYPE_LEFT_MESSAGE = 0;
    private static final int TYPE_LEFT_IMAGE_WITH_AVATAR = 4;
    private static final int TYPE_RIGHT_AUDIO = 6;
    private static final int TYPE_LEFT_AUDIO = 5;
    private static final int TYPE_LEFT_VIDEO_WITH_AVATAR = 7;
    private static final int TYPE_RIGHT_VIDEO = 8;
    private static final int TYPE_LEFT_VIDEO_NO_AVATAR = 9;
    /**
     * Rows in display order, so an index here is an adapter position. Because the field is static,
     * the static holders and setAvatarVisibility can look one row back without an adapter
     * reference.
     */
    private static List<GroupMessage> messages;
    /**
     * Ids of every message added so far. Both add methods check it, so a second message with an id
     * already present is dropped instead of shown twice.
     */
    private static Set<String> messagesIds;
    /**
     * Maps a user id to the avatar path that is appended to BaseClient.getStorageUrl(). Only
     * addAvatar fills it, and loadFriendAvatar reads it.
     */
    private static HashMap<String, String> avatars;
    /**
     * Static so the static helpers and holders can get drawables and start ImageActivity. Each
     * constructor overwrites it, as it does the other static fields.
     */
    private static Context context;
    private static HashMap<String, Bitmap> thumbnails;
    /**
     * Receives popups, profile requests, avatar lookups, progress-bar toggles and video downloads
     * from every holder. Each constructor replaces it.
     */
    private static GroupChatAdapterInterface callback;
    /**
     * Id of the signed-in user. getItemViewType compares it with each message's user id to choose
     * a right-hand (own) or left-hand layout.
     */
    private String myId;
    /**
     * "HH:mm" formatter passed into every bind for the time shown under each message.
     */
    private SimpleDateFormat sdf;
    private SimpleDateFormat sdfDate;
    private SimpleDateFormat sdfDay;

    /**
     * Resets the shared static list, id set, avatar map and thumbnail map, so the new adapter
     * starts empty. It needs a User object already stored in shared preferences under "USER" to
     * read myId.
     */
    public GroupChatAdapter(Context context, GroupChatAdapterInterface mCallback) {
        this.messages = new ArrayList<>();
        this.myId = SharedPrefUtil.getObject("USER", User.class, context).getId();
        this.context = context;
        this.avatars = new HashMap<>();
        sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        sdfDate = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
        sdfDay = new SimpleDateFormat("d", Locale.getDefault());
        callback = mCallback;
        thumbnails = new HashMap<>();
        messagesIds = new HashSet<>();
    }

    /**
     * Shows the day header only on the first message of each calendar day. It does this by
     * comparing this message's day key with the previous message's key, and a null previous
     * message (row 0) always gets the header.
     */
    private static void setDate(GroupMessage thisMessage, GroupMessage previousMessage, TextView txtDate) {
        try {
            SimpleDateFormat sdfDate = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
            // The yyyyMMdd key compares calendar days in the default time zone, not 24-hour spans.
            // A message at 23:50 followed by one at 00:10 gives two different keys, so the second
            // one shows a "d MMMM yyyy" header even though only twenty minutes passed.
            SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

            Date date = new Date(thisMessage.getTimestamp());
            String thisDay = sdfDay.format(date);
            if (previousMessage != null) {
                // DateFormat.format(Object) accepts a Number as epoch milliseconds, so the long
                // timestamp can be formatted here without wrapping it in a Date.
                String previousMessageDay = sdfDay.format((previousMessage.getTimestamp()));
                if (previousMessageDay.equals(thisDay)) {
                    txtDate.setVisibility(View.GONE);
                } else {
                    txtDate.setVisibility(View.VISIBLE);
                    txtDate.setText(sdfDate.format((date)));
                }
            } else {
                txtDate.setVisibility(View.VISIBLE);
                txtDate.setText(sdfDate.format((date)));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new header map on each call that holds the current token from AccessToken.INSTANCE.
     * It is passed to MediaMetadataRetriever and MediaPlayer so their direct HTTP fetches of
     * stored media carry the same header.
     */
    private static HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Authorization-Firebase", AccessToken.INSTANCE.getToken());

        return headers;
    }

    /**
     * Shows the sender's name-and-avatar block on the first row, and on any row whose sender
     * differs from the row above; it hides the block when the sender repeats. For rows [u1 text,
     * u1 text, u2 text] the block is shown, hidden, shown. The avatar image is only loaded when
     * the block is shown.
     */
    private static void setAvatarVisibility(LinearLayout layoutFriendAvatarWithName, ImageView imgLeftAvatar, GroupMessage
            message, int position) {

        if (position == 0) {
            layoutFriendAvatarWithName.setVisibility(View.VISIBLE);
            loadFriendAvatar(message.getUserId(), imgLeftAvatar);
        } else {
            // Looks in the static list by position, not at the bind's previousMessage argument, so
            // the position passed in must index the same list the row was bound from.
            GroupMessage previousMessage = messages.get(position - 1);
            GroupMessage currentMessage = messages.get(position);
            if (previousMessage.getUserId().equals(currentMessage.getUserId())) {
                layoutFriendAvatarWithName.setVisibility(View.GONE);
            } else {
                layoutFriendAvatarWithName.setVisibility(View.VISIBLE);
                loadFriendAvatar(message.getUserId(), imgLeftAvatar);
            }
        }
    }

    /**
     * If the user's avatar path is already known, loads it as a circular image. Otherwise it asks
     * the callback to load the user. Once addAvatar stores a URL for that user, its
     * notifyDataSetChanged rebinds every row and the first branch runs.
     */
    private static void loadFriendAvatar(String userId, ImageView imgAvatar) {
        if (avatars.containsKey(userId)) {
            // Registers an OkHttp-backed loader for GlideUrl streams, built from BaseClient's
            // OkHttp builder, so Glide's network fetches go through that client. It runs on every
            // avatar load, as it does in each media holder's bind.
            Glide.get(imgAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                        new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

            Glide.with(imgAvatar.getContext())
                    .load(BaseClient.getStorageUrl() + avatars.get(userId))
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.avatar_user_small))
                    .dontAnimate()
                    .bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgAvatar);
        } else {
            // Leaves the view showing whatever it last held. The avatar only appears after a later
            // rebind finds the user in avatars.
            callback.loadUser(userId);

        }
    }

    /**
     * Fetches a remote video over HTTP with the auth header and returns one frame, at the position
     * getFrameAtTime picks when called with no arguments. It blocks on the network, so callers
     * must not run it on the main thread. Any failure is rethrown as a Throwable whose message
     * carries the cause's message.
     */
    public static Bitmap retriveVideoFrameFromVideo(String videoPath) throws Throwable {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            // The (String, Map) overload of setDataSource treats the path as a network URL and
            // sends the given headers with the request.
            mediaMetadataRetriever.setDataSource(
                    videoPath, getHeaders()
            );
            bitmap = mediaMetadataRetriever.getFrameAtTime();

        } catch (Exception e) {
            e.printStackTrace();
            throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)"
                    + e.getMessage());

        } finally {
            // The retriever is released whether the frame was read or an exception was rethrown.
            // The null check covers a failure in the constructor itself.
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    /**
     * Inserts a message at its time-ordered place. Duplicate ids are ignored, the list is
     * re-sorted with GroupMessage.TimeStampComparator, and the insert is reported at the message's
     * index after sorting. For example, with timestamps [100, 300], adding 200 sorts to [100, 200,
     * 300], so row 1 is inserted.
     */
    public void addMessage(GroupMessage message) {
        if (!messagesIds.contains(message.getId())) {
            messagesIds.add(message.getId());
            messages.add(message);
            Collections.sort(messages, new GroupMessage.TimeStampComparator());
            // indexOf finds the message's position after the sort, not the end of the list it was
            // appended to.
            notifyItemInserted(messages.indexOf(message));
        }
    }

    /**
     * Appends without sorting, so the message always becomes the last row whatever its timestamp.
     * The callback is then asked to scroll so the new row comes into view. Duplicate ids are
     * ignored here too.
     */
    public void addWithCheckAndScroll(GroupMessage message) {
        if (!messagesIds.contains(message.getId())) {
            messagesIds.add(message.getId());
            messages.add(message);
            notifyItemInserted(messages.size() - 1);
            callback.smoothScrollToPosition();
        }
    }

    /**
     * Stores or replaces a user's avatar path. Every row is then rebound so each left-hand block
     * for that user can load the image through loadFriendAvatar.
     */
    public void addAvatar(String id, String avatarUrl) {
        avatars.put(id, avatarUrl);
        // Rebinds all rows because the user's messages may be at any position, and the map does
        // not track which rows they are.
        notifyDataSetChanged();
    }

    /**
     * Maps a position to one of the ten view types. Own messages always use a right layout. Other
     * people's images and videos use a with-avatar layout unless the row above has the same
     * sender. For [u1 image, u1 image, me image, u1 image] the result is WITH, NO, RIGHT, WITH,
     * because the last row follows my message.
     */
    @Override
    public int getItemViewType(int position) {
        int layout;
        GroupMessage message = messages.get(position);
        switch (message.getTypeId()) {
            case GroupMessage.IMAGE:
                if (message.getUserId().equals(myId)) {
                    layout = TYPE_RIGHT_IMAGE;
                } else {
                    if (position == 0) {
                        layout = TYPE_LEFT_IMAGE_WITH_AVATAR;
                    } else {
                        GroupMessage previousMessage = messages.get(position - 1);
                        if (previousMessage.getUserId().equals(message.getUserId())) {
                            layout = TYPE_LEFT_IMAGE_NO_AVATAR;
                        } else {
                            layout = TYPE_LEFT_IMAGE_WITH_AVATAR;
                        }
                    }
                }
                break;
            // Audio has one layout per side. For others' audio, LeftAudioViewHolder.bind shows or
            // hides the name and avatar itself.
            case GroupMessage.AUDIO:
                if (message.getUserId().equals(myId)) {
                    layout = TYPE_RIGHT_AUDIO;
                } else {
                    layout = TYPE_LEFT_AUDIO;
                }
                break;

            case GroupMessage.VIDEO:
                if (message.getUserId().equals(myId)) {
                    layout = TYPE_RIGHT_VIDEO;
                } else {
                    if (position == 0) {
                        layout = TYPE_LEFT_VIDEO_WITH_AVATAR;
                    } else {
                        GroupMessage previousMessage = messages.get(position - 1);
                        if (previousMessage.getUserId().equals(message.getUserId())) {
                            layout = TYPE_LEFT_VIDEO_NO_AVATAR;
                        } else {
                            layout = TYPE_LEFT_VIDEO_WITH_AVATAR;
                        }
                    }
                }
                break;

            // Any type id not matched above, as well as TEXT, is shown as a text row.
            case GroupMessage.TEXT:
            default:
                if (message.getUserId().equals(myId)) {
                    layout = TYPE_RIGHT_MESSAGE;
                } else {
                    layout = TYPE_LEFT_MESSAGE;
                }
                break;


        }
        return layout;
    }

    /**
     * Inflates the row layout for the view type and wraps it in its holder. Every value
     * getItemViewType returns has a case here, and bind later casts the holder back to the same
     * class.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Inflate the layout matching the view type
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        switch (viewType) {

            case TYPE_LEFT_VIDEO_WITH_AVATAR:
                v = inflater.inflate(R.layout.row_left_video, parent, false);
                holder = new LeftVideoViewWithAvatarHolder(v);
                break;

            case TYPE_LEFT_VIDEO_NO_AVATAR:
                v = inflater.inflate(R.layout.row_left_video_no_avatar, parent, false);
                holder = new LeftVideoViewNoAvatarHolder(v);
                break;

            case TYPE_RIGHT_VIDEO:
                v = inflater.inflate(R.layout.row_right_video, parent, false);
                holder = new RightVideoViewHolder(v);
                break;

            case TYPE_LEFT_AUDIO:
                v = inflater.inflate(R.layout.row_left_audio, parent, false);
                holder = new LeftAudioViewHolder(v);
                break;
            case TYPE_RIGHT_AUDIO:
                v = inflater.inflate(R.layout.row_right_audio, parent, false);
                holder = new RightAudioViewHolder(v);
                break;


            case TYPE_LEFT_MESSAGE:
                v = inflater.inflate(R.layout.row_left_message, parent, false);
                holder = new LeftMessageViewHolder(v);
                break;

            case TYPE_LEFT_IMAGE_WITH_AVATAR:
                // Others' images use different layouts: row_left_image_group for the row carrying
                // the name and avatar, and row_left_image_chat for a following image from the same
                // sender.
                v = inflater.inflate(R.layout.row_left_image_group, parent, false);
                holder = new LeftImageWithAvatarViewHolder(v);
                break;

            case TYPE_LEFT_IMAGE_NO_AVATAR:
                v = inflater.inflate(R.layout.row_left_image_chat, parent, false);
                holder = new LeftImageNoAvatarViewHolder(v);
                break;

            case TYPE_RIGHT_MESSAGE:
                v = inflater.inflate(R.layout.row_right_message, parent, false);
                holder = new RightMessageViewHolder(v);
                break;

            case TYPE_RIGHT_IMAGE:
                v = inflater.inflate(R.layout.row_right_image, parent, false);
                holder = new RightImageViewHolder(v);
                break;
        }

        return holder;
    }

    /**
     * Finds the previous message, if any, for day headers and sender grouping. It then recomputes
     * the view type to know which holder class to cast to; this works because RecyclerView only
     * binds a position to a holder created for that position's type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        GroupMessage previousMessage = null;

        // Row 0 has no predecessor, so previousMessage stays null and setDate always shows the
        // date header there.
        if (position > 0) {
            previousMessage = messages.get(position - 1);
        }

        switch (getItemViewType(position)) {
            case TYPE_LEFT_VIDEO_WITH_AVATAR:
                ((LeftVideoViewWithAvatarHolder) holder).bind(messages.get(position), previousMessage, sdf, context, callback);
                break;
            case TYPE_LEFT_VIDEO_NO_AVATAR:
                ((LeftVideoViewNoAvatarHolder) holder).bind(messages.get(position), previousMessage, sdf, context, callback);
                break;
            case TYPE_RIGHT_VIDEO:
                ((RightVideoViewHolder) holder).bind(messages.get(position), previousMessage, sdf, context);
                break;

            case TYPE_RIGHT_AUDIO:
                ((RightAudioViewHolder) holder).bind(messages.get(position), previousMessage, sdf, context);
                break;
            case TYPE_LEFT_AUDIO:
                ((LeftAudioViewHolder) holder).bind(messages.get(position), previousMessage, sdf, context);
                break;

            case TYPE_LEFT_MESSAGE:
                ((LeftMessageViewHolder) holder).bind(messages.get(position), previousMessage, sdf, callback);
                break;
            case TYPE_LEFT_IMAGE_WITH_AVATAR:
                ((LeftImageWithAvatarViewHolder) holder).bind(messages.get(position), previousMessage, sdf, context, callback);
                break;
            case TYPE_LEFT_IMAGE_NO_AVATAR:
                ((LeftImageNoAvatarViewHolder) holder).bind(messages.get(position), previousMessage, sdf, context, callback);
                break;
            case TYPE_RIGHT_MESSAGE:
                ((RightMessageViewHolder) holder).bind(messages.get(position), previousMessage, sdf);
                break;
            case TYPE_RIGHT_IMAGE:
                ((RightImageViewHolder) holder).bind(messages.get(position), previousMessage, sdf, context);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * A row scrolled away stops its playback, as its stop button would.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // performClick runs the holder's own stop branch, which releases the player, clears
        // isPlaying, restores the play icon and hides the progress bar.
        if (holder instanceof LeftAudioViewHolder && ((LeftAudioViewHolder) holder).isPlaying) {
            ((LeftAudioViewHolder) holder).btnPlayStop.performClick();
        }
        if (holder instanceof RightAudioViewHolder && ((RightAudioViewHolder) holder).isPlaying) {
            ((RightAudioViewHolder) holder).btnPlayStop.performClick();
        }
    }

    /**
     * Implemented by the screen that hosts the list. The holders call it for everything beyond
     * their own row: navigation, popups, network lookups and UI-thread access.
     */
    public interface GroupChatAdapterInterface {

        void smoothScrollToPosition();

        /**
         * Called when a sender's avatar path is not yet in avatars.
         */
        void loadUser(String userId);

        void loadUserShowProfile(String userId);

        /**
         * isMine is true only from RightMessageViewHolder; every other long-press handler passes
         * false.
         */
        void showPopup(boolean isMine, GroupMessage message, View target);

        /**
         * Shown when an audio row starts preparing, and hidden when playback starts, is stopped,
         * or fails.
         */
        void showProgressBar();

        void hideProgressBar();

        /**
         * The audio progress timers use this activity to run their updates on the main thread.
         */
        Activity getActivity();

        /**
         * Called with the tapped row's media id on a tap on any video row.
         */
        void downloadVideo(String mediaId);
    }

    private class CreateThumbnail extends AsyncTask<String, Void, Bitmap> {
        String videoUri;
        int position;

        @Override
        protected Bitmap doInBackground(String... params) {
            this.videoUri = params[0];
            this.position = Integer.parseInt(params[1]);
            Bitmap bitmap = null;
            try {
                bitmap = retriveVideoFrameFromVideo(params[0]);

            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            thumbnails.put(videoUri, result);
            notifyItemChanged(position);
        }
    }

    /**
     * MediaPlayer.prepare() blocks while the stream buffers, so it runs on a background thread.
     * The OnPreparedListener must be set before execute, because that listener starts playback. A
     * failed prepare runs onFailure on the main thread.
     */
    private static class AudioPrepare extends AsyncTask<MediaPlayer, Void, Void> {
        MediaPlayer mediaPlayer;
        Runnable onFailure;
        /**
         * Written by doInBackground on the worker thread and read by onPostExecute on the main
         * thread. AsyncTask orders these two calls, so onPostExecute sees the value that was
         * written.
         */
        boolean failed;

        AudioPrepare(Runnable onFailure) {
            this.onFailure = onFailure;
        }

        @Override
        protected Void doInBackground(MediaPlayer... params) {
            mediaPlayer = params[0];

            try {
                mediaPlayer.prepare();
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only failure is reported from here. On success the player's OnPreparedListener,
            // attached before execute, starts playback.
            if (failed) {
                onFailure.run();
            }
        }
    }

    /**
     * Video from another user following a message by the same sender. It shows the still in a
     * yellow_bubble mask with no name or avatar, a tap asks the callback to download the video,
     * and a long press opens the popup as not-mine.
     */
    private static class LeftVideoViewNoAvatarHolder extends RecyclerView.ViewHolder {
        private final ImageView imgImage;
        private final TextView txtTimestamp;
        private final TextView txtDate;
        private final RelativeLayout layoutPlay;
        private final View itemView;

        public LeftVideoViewNoAvatarHolder(View itemView) {
            super(itemView);
            this.imgImage = itemView.findViewById(R.id.img_image);
            this.txtTimestamp = itemView.findViewById(R.id.txt_timestamp);
            this.txtDate = itemView.findViewById(R.id.txt_date);
            this.layoutPlay = itemView.findViewById(R.id.layout_play);
            this.itemView = itemView;
        }

        public void bind(GroupMessage message, GroupMessage previousMessage, SimpleDateFormat sdf,
                         Context context, GroupChatAdapterInterface callback) {

            setDate(message, previousMessage, txtDate);

            Date date = new Date(message.getTimestamp());
            txtTimestamp.setText(sdf.format((date)));

            Glide.get(imgImage.getContext()).register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

            Glide.with(imgImage.getContext())
                    .load(BaseClient.getStorageUrl() + message.getMediaId() + "-image")
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // The play overlay appears only once the still has loaded. Returning
                            // false from both callbacks lets Glide still set the drawable and
                            // handle errors as usual.
                            layoutPlay.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .bitmapTransform(new CenterCrop(imgImage.getContext()), new MaskTransformation(imgImage.getContext(),
                            R.drawable.yellow_bubble))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgImage);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click handlers capture the message from this bind. Because each bind
                    // installs new listeners, a recycled row acts on the message it now shows.
                    callback.downloadVideo(message.getMediaId());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.showPopup(false, message, v);
                    return true;
                }
            });
        }
    }

    /**
     * First video in a run from another user, with the sender's name and avatar block. The still
     * uses rounded corners here instead of a bubble mask.
     */
    private static class LeftVideoViewWithAvatarHolder extends RecyclerView.ViewHolder {
        private final LinearLayout layoutNameWithAvatar;
        private final ImageView imgImage;
        private final TextView txtTimestamp;
        private final TextView txtDate;
        private final TextView txtName;
        private final ImageView imgAvatar;
        private final RelativeLayout layoutPlay;
        private final View itemView;

        public LeftVideoViewWithAvatarHolder(View itemView) {
            super(itemView);
            this.layoutNameWithAvatar = itemView.findViewById(R.id.layout_left_avatar_with_name);
            this.imgImage = itemView.findViewById(R.id.img_image);
            this.txtTimestamp = itemView.findViewById(R.id.txt_timestamp);
            this.txtDate = itemView.findViewById(R.id.txt_date);
            this.txtName = itemView.findViewById(R.id.messengerLeftTextView);
            this.imgAvatar = itemView.findViewById(R.id.messengerLeftImageView);
            this.layoutPlay = itemView.findViewById(R.id.layout_play);
            this.itemView = itemView;
        }

        public void bind(GroupMessage message, GroupMessage previousMessage, SimpleDateFormat sdf,
                         Context context, GroupChatAdapterInterface callback) {

            setDate(message, previousMessage, txtDate);

            Date date = new Date(message.getTimestamp());
            txtTimestamp.setText(sdf.format((date)));

            txtName.setText(message.getName());


            Glide.get(imgImage.getContext()).register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

            Glide.with(imgImage.getContext())
                    .load(BaseClient.getStorageUrl() + message.getMediaId() + "-image")
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            layoutPlay.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .bitmapTransform(new CenterCrop(imgImage.getContext()), new RoundedCornersTransformation(Glide.get(imgImage.getContext()).getBitmapPool(), 20, 0))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgImage);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.downloadVideo(message.getMediaId());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.showPopup(false, message, v);
                    return true;
                }
            });


            // getAdapterPosition gives the row's position in messages, which setAvatarVisibility
            // uses to compare senders with the row above.
            setAvatarVisibility(layoutNameWithAvatar, imgAvatar, message, getAdapterPosition());

            imgAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.loadUserShowProfile(message.getUserId());
                }
            });

        }
    }

    /**
     * Video sent by the signed-in user: the still in a white_bubble mask, with a tap that requests
     * the download.
     */
    private static class RightVideoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgImage;
        private final TextView txtTimestamp;
        private final TextView txtDate;
        private final View itemView;
        private final ImageView imgSeen;
        private final ImageView imgSent;
        private final RelativeLayout layoutPlay;

        public RightVideoViewHolder(View itemView) {
            super(itemView);
            this.imgImage = itemView.findViewById(R.id.img_image);
            this.txtTimestamp = itemView.findViewById(R.id.txt_timestamp);
            this.txtDate = itemView.findViewById(R.id.txt_date);
            this.itemView = itemView;
            this.imgSeen = itemView.findViewById(R.id.img_seen);
            this.imgSent = itemView.findViewById(R.id.img_sent);
            this.layoutPlay = itemView.findViewById(R.id.layout_play);

            // Seen and sent markers are hidden once when the holder is created, and no bind shows
            // them again.
            imgSeen.setVisibility(View.GONE);
            imgSent.setVisibility(View.GONE);
        }

        public void bind(GroupMessage message, GroupMessage previousMessage, SimpleDateFormat sdf, Context
                context) {

            setDate(message, previousMessage, txtDate);

            Date date = new Date(message.getTimestamp());
            txtTimestamp.setText(sdf.format((date)));

            Glide.get(imgImage.getContext()).register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

            Glide.with(imgImage.getContext())
                    .load(BaseClient.getStorageUrl() + message.getMediaId() + "-image")
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            layoutPlay.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .bitmapTransform(new CenterCrop(imgImage.getContext()), new MaskTransformation(imgImage.getContext(),
                            R.drawable.white_bubble))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgImage);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // callback here is the adapter's static field, since this holder gets no
                    // callback argument.
                    callback.downloadVideo(message.getMediaId());
                }
            });
        }
    }

    /**
     * Another user's voice message with play/stop, a progress bar and an optional name-and-avatar
     * block. mediaPlayer is non-null only from a start click until stop, completion or a failed
     * prepare. isPlaying tracks the play/stop icon, and onViewRecycled reads it to stop playback.
     */
    private static class LeftAudioViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout layoutNameWithAvatar;
        private final TextView txtTimestamp;
        private final TextView txtDate;
        private final ImageButton btnPlayStop;
        private final SeekBar seekBar;
        private final TextView txtName;
        private final ImageView imgAvatar;
        private MediaPlayer mediaPlayer;
        private boolean isPlaying = false;
        private Timer timer;
        private Uri audioUri;
        private View itemView;

        public LeftAudioViewHolder(View itemView) {
            super(itemView);
            this.layoutNameWithAvatar = itemView.findViewById(R.id.layout_left_avatar_with_name);
            this.txtTimestamp = itemView.findViewById(R.id.txt_timestamp);
            this.txtDate = itemView.findViewById(R.id.txt_date);
            this.btnPlayStop = itemView.findViewById(R.id.btn_play_stop);
            this.seekBar = itemView.findViewById(R.id.seekbar);

            // The block starts hidden; bind then shows it for a sender's first message.
            layoutNameWithAvatar.setVisibility(View.GONE);

            txtName = itemView.findViewById(R.id.messengerLeftTextView);
            this.imgAvatar = itemView.findViewById(R.id.messengerLeftImageView);

            this.itemView = itemView;
        }

        public void bind(GroupMessage message, GroupMessage previousMessage, SimpleDateFormat sdf, Context context) {
            setDate(message, previousMessage, txtDate);

            Date date = new Date(message.getTimestamp());
            txtTimestamp.setText(sdf.format((date)));

            // The block is shown when there is no previous message or the sender changed, and
            // hidden when the sender repeats. For rows [u1 audio, u1 audio, u2 audio] the block is
            // shown, hidden, shown.
            if (previousMessage != null) {
                if (!previousMessage.getUserId().equals(message.getUserId())) {
                    layoutNameWithAvatar.setVisibility(View.VISIBLE);
                    txtName.setText(message.getName());
                    // setAvatarVisibility repeats the sender comparison using list positions, then
                    // loads the avatar when the block stays visible.
                    setAvatarVisibility(layoutNameWithAvatar, imgAvatar, message, getAdapterPosition());
                } else {
                    layoutNameWithAvatar.setVisibility(View.GONE);
                }
            } else {
                layoutNameWithAvatar.setVisibility(View.VISIBLE);
                txtName.setText(message.getName());
                setAvatarVisibility(layoutNameWithAvatar, imgAvatar, message, getAdapterPosition());
            }

            // The audio URL is the storage base plus the media id with no suffix.
            audioUri = Uri.parse(BaseClient.getStorageUrl() + message.getMediaId());

            btnPlayStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop branch, also reached through performClick from onViewRecycled and from
                    // a failed prepare. Setting mediaPlayer to null also makes the progress timer
                    // cancel itself on its next tick.
                    if (isPlaying) {
                        isPlaying = false;
                        btnPlayStop.setBackground(context.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                        mediaPlayer.release();
                        mediaPlayer = null;
                        callback.hideProgressBar();
                    } else {
                        // The progress bar is hidden again in onPrepared, or when the row stops
                        // or prepare fails.
                        callback.showProgressBar();
                        isPlaying = true;
                        btnPlayStop.setBackground(context.getResources().getDrawable(R.drawable.ic_stop_black_24dp));
                        mediaPlayer = new MediaPlayer();
                        // Marks the player for the music audio stream before its data source is
                        // set.
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        try {

                            // The Context, Uri and header-map overload sends the auth header with
                            // the stream request.
                            mediaPlayer.setDataSource(context, audioUri, getHeaders());
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    // Runs when AudioPrepare's background prepare() finishes
                                    // successfully. Only then does playback start and the progress
                                    // bar hide.
                                    mediaPlayer.start();
                                    callback.hideProgressBar();
                                    // getDuration is in milliseconds, so the bar's range is the
                                    // clip length in milliseconds. A 45-second clip gives a max of
                                    // 45000.
                                    seekBar.setMax(mediaPlayer.getDuration());
                                    seekBar.setProgress(0);

                                    timer = new Timer();
                                    // Ticks every 100 ms with no initial delay and adds 100 per
                                    // tick, so progress roughly tracks elapsed milliseconds. After
                                    // 3 seconds, about 30 ticks have moved a 45000-max bar to
                                    // about 3000.
                                    timer.scheduleAtFixedRate(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // The Timer thread is not the main thread, so each
                                            // tick hops onto it through the host activity before
                                            // touching the player or the view.
                                            callback.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                                        seekBar.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                seekBar.setProgress(seekBar.getProgress() + 100);
                                                            }
                                                        });
                                                    } else {
                                                        // The timer stops itself once the player is released
                                                        // or no longer playing, so no separate cleanup is
                                                        // needed after stop or completion.
                                                        timer.cancel();
                                                        timer.purge();
                                                    }
                                                }
                                            });
                                        }
                                    }, 0, 100);
                                }
                            });
                            // At the natural end the row returns to the play state and frees the
                            // player. The progress bar was already hidden in onPrepared.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    isPlaying = false;
                                    seekBar.setProgress(0);
                                    btnPlayStop.setBackground(context.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                            });
                            // Captures this attempt's player so the failure callback can tell
                            // whether it is still the current one.
                            final MediaPlayer player = mediaPlayer;
                            new AudioPrepare(() -> {
                                // If the user stopped this playback, or stopped and started a new
                                // one, while prepare was still running, mediaPlayer no longer
                                // equals player. The stale failure is then ignored instead of
                                // stopping the newer playback.
                                if (mediaPlayer == player) {
                                    btnPlayStop.performClick();
                                }
                            }).execute(mediaPlayer);
                        } catch (IOException e) {
                            Log.e(getClass().getName(), e.toString());
                            Log.e(getClass().getName(), "prepare() failed");
                            isPlaying = false;
                            btnPlayStop.setBackground(context.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                            mediaPlayer.release();
                            mediaPlayer = null;
                            callback.hideProgressBar();
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press opens the popup with isMine false, because this row always shows
                    // another user's message.
                    callback.showPopup(false, message, v);
                    return true;
                }
            });


            imgAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.loadUserShowProfile(message.getUserId());
                }
            });
        }
    }

    /**
     * Voice message sent by the signed-in user. It plays and stops the same way as
     * LeftAudioViewHolder, but has no name or avatar block and no long-press popup.
     */
    private static class RightAudioViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtTimestamp;
        private final TextView txtDate;
        private final ImageButton btnPlayStop;
        private final ImageView imgSeen;
        private final ImageView imgSent;
        private final SeekBar seekBar;
        private MediaPlayer mediaPlayer;
        private boolean isPlaying = false;
        private Timer timer;
        private Uri audioUri;

        public RightAudioViewHolder(View itemView) {
            super(itemView);
            this.txtTimestamp = itemView.findViewById(R.id.txt_timestamp);
            this.txtDate = itemView.findViewById(R.id.txt_date);
            this.btnPlayStop = itemView.findViewById(R.id.btn_play_stop);
            this.imgSeen = itemView.findViewById(R.id.img_seen);
            this.imgSent = itemView.findViewById(R.id.img_sent);
            this.seekBar = itemView.findViewById(R.id.seekbar);

            imgSeen.setVisibility(View.GONE);
            imgSent.setVisibility(View.GONE);
        }

        public void bind(GroupMessage message, GroupMessage previousMessage, SimpleDateFormat sdf, Context context) {
            setDate(message, previousMessage, txtDate);

            Date date = new Date(message.getTimestamp());
            txtTimestamp.setText(sdf.format((date)));

            audioUri = Uri.parse(BaseClient.getStorageUrl() + message.getMediaId());

            // Consuming every touch makes the progress bar display-only; the user cannot drag it
            // to seek.
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            btnPlayStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlaying) {
                        isPlaying = false;
                        btnPlayStop.setBackground(context.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                        mediaPlayer.release();
                        mediaPlayer = null;
                        callback.hideProgressBar();
                    } else {
                        isPlaying = true;
                        // The progress bar stays up until onPrepared, a stop, or a failed prepare
                        // hides it.
                        callback.showProgressBar();
                        btnPlayStop.setBackground(context.getResources().getDrawable(R.drawable.ic_stop_black_24dp));
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        try {
                            mediaPlayer.setDataSource(context, audioUri, getHeaders());
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mediaPlayer.start();
                                    callback.hideProgressBar();
                                    seekBar.setMax(mediaPlayer.getDuration());
                                    seekBar.setProgress(0);

                                    timer = new Timer();
                                    timer.scheduleAtFixedRate(new TimerTask() {
                                        @Override
                                        public void run() {
                                            callback.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                                        seekBar.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                seekBar.setProgress(seekBar.getProgress() + 100);
                                                            }
                                                        });
                                                    } else {
                                                        timer.cancel();
                                                        timer.purge();
                                                    }
                                                }
                                            });
                                        }
                                    }, 0, 100);
                                }
                            });
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    isPlaying = false;
                                    seekBar.setProgress(0);
                                    btnPlayStop.setBackground(context.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                            });
                            final MediaPlayer player = mediaPlayer;
                            // Same stale-failure check as the left audio row: the failure only
                            // stops playback if this attempt's player is still current.
                            new AudioPrepare(() -> {
                                if (mediaPlayer == player) {
                                    btnPlayStop.performClick();
                                }
                            }).execute(mediaPlayer);

                        } catch (IOException e) {
                            Log.e(getClass().getName(), e.toString());
                            Log.e(getClass().getName(), "prepare() failed");
                            isPlaying = false;
                            btnPlayStop.setBackground(context.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                            mediaPlayer.release();
                            mediaPlayer = null;
                            callback.hideProgressBar();
                        }
                    }
                }
            });
        }
    }

    /**
     * Text sent by the signed-in user. A long press opens the popup with isMine true, the only
     * holder that passes true.
     */
    private static class RightMessageViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtTimestamp;
        private final TextView txtDate;
        private final TextView txtMessage;
        private final ImageView imgSeen;
        private final ImageView imgSent;

        public RightMessageViewHolder(View itemView) {
            super(itemView);
            this.txtTimestamp = itemView.findViewById(R.id.txt_timestamp);
            this.txtDate = itemView.findViewById(R.id.txt_date);
            this.txtMessage = itemView.findViewById(R.id.txt_message);
            this.imgSeen = itemView.findViewById(R.id.img_seen);
            this.imgSent = itemView.findViewById(R.id.img_sent);

            imgSeen.setVisibility(View.GONE);
            imgSent.setVisibility(View.GONE);

        }

        public void bind(GroupMessage message, GroupMessage previousMessage, SimpleDateFormat sdf) {

            setDate(message, previousMessage, txtDate);

            Date date = new Date(message.getTimestamp());
            txtTimestamp.setText(sdf.format((date)));

            txtMessage.setText(message.getText());
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.showPopup(true, message, v);
                    return true;
                }
            });
        }
    }

    /**
     * Image sent by the signed-in user, shown in a white_bubble mask. A tap opens it full screen.
     */
    private static class RightImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgImage;
        private final TextView txtTimestamp;
        private final TextView txtDate;
        private final View itemView;
        private final ImageView imgSeen;
        private final ImageView imgSent;

        public RightImageViewHolder(View itemView) {
            super(itemView);
            this.imgImage = itemView.findViewById(R.id.img_image);
            this.txtTimestamp = itemView.findViewById(R.id.txt_timestamp);
            this.txtDate = itemView.findViewById(R.id.txt_date);
            this.itemView = itemView;
            this.imgSeen = itemView.findViewById(R.id.img_seen);
            this.imgSent = itemView.findViewById(R.id.img_sent);

            imgSeen.setVisibility(View.GONE);
            imgSent.setVisibility(View.GONE);
        }

        public void bind(GroupMessage message, GroupMessage previousMessage, SimpleDateFormat sdf, Context context) {
            setDate(message, previousMessage, txtDate);

            Date date = new Date(message.getTimestamp());
            txtTimestamp.setText(sdf.format((date)));

            Glide.get(imgImage.getContext()).register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

            Glide.with(imgImage.getContext())
                    .load(BaseClient.getStorageUrl() + message.getMediaId())
                    .bitmapTransform(new CenterCrop(imgImage.getContext()), new MaskTransformation(imgImage.getContext(),
                            R.drawable.white_bubble))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgImage);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ImageActivity receives the media id under the "mediaId" extra key.
                    Bundle args = new Bundle();
                    args.putString("mediaId", message.getMediaId());
                    Intent intent = new Intent(context, ImageActivity.class);
                    intent.putExtras(args);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Text from another user. It shows the sender's name and avatar only where the sender changes,
     * and shows a placeholder string when an admin deleted the message.
     */
    private static class LeftMessageViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout layoutNameWithAvatar;
        private final TextView txtMessage;
        private final TextView txtTimestamp;
        private final TextView txtDate;
        private final ImageView imgAvatar;
        private final TextView txtName;

        public LeftMessageViewHolder(View itemView) {
            super(itemView);
            this.layoutNameWithAvatar = itemView.findViewById(R.id.layout_left_avatar_with_name);
            this.txtMessage = itemView.findViewById(R.id.messageTextView);
            this.txtTimestamp = itemView.findViewById(R.id.txt_timestamp);
            this.txtDate = itemView.findViewById(R.id.txt_date);
            this.imgAvatar = itemView.findViewById(R.id.messengerLeftImageView);
            this.txtName = itemView.findViewById(R.id.messengerLeftTextView);
        }

        public void bind(GroupMessage message, GroupMessage previousMessage, SimpleDateFormat sdf, GroupChatAdapterInterface
                callback) {

            setDate(message, previousMessage, txtDate);

            Date date = new Date(message.getTimestamp());
            txtTimestamp.setText(sdf.format((date)));


            // A message deleted by an admin shows the messege_deleted string resource instead of
            // its text.
            if (message.isDeletedByAdmin()) {
                txtMessage.setText(txtMessage.getContext().getString(R.string.messege_deleted));
            } else {
                txtMessage.setText(message.getText());
            }

            txtName.setText(message.getName());


            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.showPopup(false, message, v);
                    return true;
                }
            });

            imgAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.loadUserShowProfile(message.getUserId());
                }
            });
            // Runs last, after the listeners are set, and uses the row's adapter position to
            // decide whether this row heads a run of messages from the same sender.
            setAvatarVisibility(layoutNameWithAvatar, imgAvatar, message, getAdapterPosition());
        }
    }

    /**
     * First image in a run from another user. It shows name, avatar and a rounded-corner image; a
     * tap opens ImageActivity, a long press opens the popup as not-mine, and an avatar tap opens
     * the sender's profile.
     */
    private static class LeftImageWithAvatarViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout layoutNameWithAvatar;
        private final ImageView imgImage;
        private final TextView txtTimestamp;
        private final TextView txtDate;
        private final TextView txtName;
        private final ImageView imgAvatar;
        private final View itemView;

        public LeftImageWithAvatarViewHolder(View itemView) {
            super(itemView);
            this.layoutNameWithAvatar = itemView.findViewById(R.id.layout_left_avatar_with_name);
            this.imgImage = itemView.findViewById(R.id.img_image);
            this.txtTimestamp = itemView.findViewById(R.id.txt_timestamp);
            this.txtDate = itemView.findViewById(R.id.txt_date);
            this.txtName = itemView.findViewById(R.id.messengerLeftTextView);
            this.imgAvatar = itemView.findViewById(R.id.messengerLeftImageView);
            this.itemView = itemView;
        }

        public void bind(GroupMessage message, GroupMessage previousMessage, SimpleDateFormat sdf,
                         Context context, GroupChatAdapterInterface callback) {


            setDate(message, previousMessage, txtDate);

            Date date = new Date(message.getTimestamp());
            txtTimestamp.setText(sdf.format((date)));
            txtName.setText(message.getName());

            Glide.get(imgImage.getContext()).register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

            Glide.with(imgImage.getContext())
                    .load(BaseClient.getStorageUrl() + message.getMediaId())
                    .bitmapTransform(
                            new CenterCrop(imgImage.getContext()),
                            new RoundedCornersTransformation(Glide.get(imgImage.getContext()).getBitmapPool(), 20, 0)
                    )
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgImage);

            imgAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.loadUserShowProfile(message.getUserId());
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("mediaId", message.getMediaId());
                    Intent intent = new Intent(context, ImageActivity.class);
                    intent.putExtras(args);
                    context.startActivity(intent);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.showPopup(false, message, v);
                    return true;
                }
            });

            // getItemViewType only picks this holder when the sender changes, so in a normal bind
            // the block stays visible and the avatar loads.
            setAvatarVisibility(layoutNameWithAvatar, imgAvatar, message, getAdapterPosition());
        }
    }

    /**
     * Image from another user that follows a message by the same sender. It is shown in a
     * yellow_bubble mask with no name or avatar, and has the same tap and long-press actions as
     * the with-avatar row.
     */
    private static class LeftImageNoAvatarViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgImage;
        private final TextView txtTimestamp;
        private final TextView txtDate;
        private final View itemView;

        public LeftImageNoAvatarViewHolder(View itemView) {
            super(itemView);
            this.imgImage = itemView.findViewById(R.id.img_image);
            this.txtTimestamp = itemView.findViewById(R.id.txt_timestamp);
            this.txtDate = itemView.findViewById(R.id.txt_date);
            this.itemView = itemView;
        }

        public void bind(GroupMessage message, GroupMessage previousMessage, SimpleDateFormat sdf,
                         Context context, GroupChatAdapterInterface callback) {


            setDate(message, previousMessage, txtDate);

            Date date = new Date(message.getTimestamp());
            txtTimestamp.setText(sdf.format((date)));

            Glide.get(imgImage.getContext()).register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

            // yellow_bubble is the mask for other people's media and white_bubble the mask for
            // one's own.
            Glide.with(imgImage.getContext())
                    .load(BaseClient.getStorageUrl() + message.getMediaId())
                    .bitmapTransform(new CenterCrop(imgImage.getContext()), new MaskTransformation(imgImage.getContext(),
                            R.drawable.yellow_bubble))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgImage);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("mediaId", message.getMediaId());
                    Intent intent = new Intent(context, ImageActivity.class);
                    intent.putExtras(args);
                    context.startActivity(intent);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.showPopup(false, message, v);

                    return true;
                }
            });
        }
    }
}
