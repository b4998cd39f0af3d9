/*
 * Holds a private chat's messages in a list kept sorted by timestamp, with a set of ids so that
 * each message is shown once. A row's view type combines the message type with an own-or-other
 * flag, and that picks one of eight layouts. MessageViewHolder binds any of these layouts. It
 * shows a date header when the day differs from the previous row, and a seen or sent mark by
 * comparing with the friend's last-seen timestamp. Taps, long presses, progress display and scroll
 * requests go to PrivateChatAdapterInterface. Images load through Glide, and voice messages stream
 * through a MediaPlayer owned by the holder.
 */
package com.drarodor.chapp.gui.chat;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.drarodor.chapp.PrivateMessage2;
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

import jp.wasabeef.glide.transformations.MaskTransformation;

/**
 * The messages of a private chat, oldest first: own messages on the right with a sent or seen
 * mark, the friend's on the left; text, image, video and voice rows as in the group chat.
 */
public class PrivateChatAdapter extends RecyclerView.Adapter<PrivateChatAdapter.MessageViewHolder> {

    /**
     * View type = message type id (0 text, 1 audio, 2 video, 3 image), plus RIGHT for own ones.
     */
    private static final int RIGHT = 10;

    /**
     * addMessage keeps this sorted by timestamp. addWithCheckAndScroll appends without sorting, so
     * it depends on the new message being the latest.
     */
    private final List<PrivateMessage2> messages = new ArrayList<>();
    /**
     * Ids of every message added; Set.add returning false is what rejects a repeat.
     */
    private final Set<String> messagesIds = new HashSet<>();
    private final Context context;
    private final PrivateChatAdapterInterface callback;
    private final String myId;
    /**
     * Time of day for each row. sdfDate gives the day text and also decides where date headers go:
     * two messages share a day when their formatted dates match in the device's time zone.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat sdfDate = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
    /**
     * Stored and returned for the caller; no row reads it.
     */
    private long myLastVisibleId;
    /**
     * Holds a timestamp: bind compares message timestamps with it.
     */
    private long friendLastVisibleId;

    /**
     * Requires a User saved under "USER": its id decides which messages are own.
     */
    public PrivateChatAdapter(Context context, PrivateChatAdapterInterface callback) {
        this.context = context;
        this.callback = callback;
        // Read once, so the own-message check keeps using the id saved at construction.
        this.myId = SharedPrefUtil.getObject("USER", User.class, context).getId();
    }

    /**
     * Inserts in timestamp order; a message whose id is already shown is ignored.
     */
    public void addMessage(PrivateMessage2 message) {
        // Example: with ids "a" and "b" shown, adding "a" again returns false here and nothing
        // changes.
        if (messagesIds.add(message.getId())) {
            messages.add(message);
            // The whole list is re-sorted on every insert; indexOf then finds where the message
            // landed, so only that row is announced as inserted.
            Collections.sort(messages, new GroupMessage.TimeStampComparator());
            notifyItemInserted(messages.indexOf(message));
        }
    }

    /**
     * Appends a message newer than all shown and scrolls to it; a known id is ignored.
     */
    public void addWithCheckAndScroll(PrivateMessage2 message) {
        if (messagesIds.add(message.getId())) {
            messages.add(message);
            notifyItemInserted(messages.size() - 1);
            // The scroll request comes after the insert, so the new last position already exists.
            callback.smoothScrollToPosition();
        }
    }

    /**
     * The timestamp of the newest message this user has seen.
     */
    public long getMyLastVisibleId() {
        return myLastVisibleId;
    }

    public void setMyLastVisibleId(long myLastVisibleId) {
        this.myLastVisibleId = myLastVisibleId;
    }

    /**
     * Own messages up to the friend's last-seen timestamp show as seen.
     */
    public void setFriendLastVisibleId(long friendLastVisibleId, String friendId) {
        this.friendLastVisibleId = friendLastVisibleId;
        // Every row is rebound, since any own message may change from sent to seen.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        PrivateMessage2 message = messages.get(position);
        // Example: an own image (3) gives 13, and a friend's audio (1) gives 1.
        return message.getTypeId() + (myId.equals(message.getUserId()) ? RIGHT : 0);
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        // The friend's text and any type without a case fall to the left message layout. Example:
        // an own message of type 4 gives 14, which has no case, so it also gets the left layout.
        switch (viewType) {
            case GroupMessage.AUDIO:
                layout = R.layout.row_left_audio;
                break;
            case GroupMessage.VIDEO:
                layout = R.layout.row_left_video_no_avatar;
                break;
            case GroupMessage.IMAGE:
                layout = R.layout.row_left_image_chat;
                break;
            case RIGHT + GroupMessage.AUDIO:
                layout = R.layout.row_right_audio;
                break;
            case RIGHT + GroupMessage.VIDEO:
                layout = R.layout.row_right_video;
                break;
            case RIGHT + GroupMessage.IMAGE:
                layout = R.layout.row_right_image;
                break;
            case RIGHT + GroupMessage.TEXT:
                layout = R.layout.row_right_message;
                break;
            default:
                layout = R.layout.row_left_message;
                break;
        }
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // The previous message lets the row decide whether a new day starts; position 0 has none,
        // so it always shows its date.
        holder.bind(messages.get(position), position > 0 ? messages.get(position - 1) : null);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public interface PrivateChatAdapterInterface {
        void smoothScrollToPosition();

        void showPopup(PrivateMessage2 message, View target);

        void showProgressBar();

        void hideProgressBar();

        void downloadVideo(String mediaId);
    }

    /**
     * One row of any kind; the views a layout lacks stay null.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtDate;
        private final TextView txtTimestamp;
        private final TextView txtMessage;
        private final ImageView imgImage;
        private final View layoutPlay;
        private final ImageButton btnPlayStop;
        private final SeekBar seekBar;
        private final ImageView imgSeen;
        private final ImageView imgSent;
        /**
         * Bound to the thread that creates the holder, which RecyclerView does on the main thread,
         * so seek bar updates run there.
         */
        private final Handler handler = new Handler();
        /**
         * Non-null only while a voice message is preparing or playing; the play button checks it
         * to decide between start and stop.
         */
        private MediaPlayer mediaPlayer;

        MessageViewHolder(View itemView) {
            super(itemView);
            txtDate = itemView.findViewById(R.id.txt_date);
            txtTimestamp = itemView.findViewById(R.id.txt_timestamp);
            TextView ownText = itemView.findViewById(R.id.txt_message);
            // The two text layouts use different ids, and whichever one the row has becomes
            // txtMessage.
            txtMessage = ownText != null ? ownText : (TextView) itemView.findViewById(R.id.messageTextView);
            imgImage = itemView.findViewById(R.id.img_image);
            layoutPlay = itemView.findViewById(R.id.layout_play);
            btnPlayStop = itemView.findViewById(R.id.btn_play_stop);
            seekBar = itemView.findViewById(R.id.seekbar);
            imgSeen = itemView.findViewById(R.id.img_seen);
            imgSent = itemView.findViewById(R.id.img_sent);
            View header = itemView.findViewById(R.id.layout_left_avatar_with_name);
            if (header != null) {
                // The chat's toolbar shows the friend, so rows carry no avatar or name.
                header.setVisibility(View.GONE);
            }
        }

        void bind(final PrivateMessage2 message, PrivateMessage2 previousMessage) {
            Date date = new Date(message.getTimestamp());
            String day = sdfDate.format(date);
            // Example: a previous message at 23:50 and this one at 00:10 the next day give
            // different day strings, so the header shows; two messages at 09:00 and 18:00 on one
            // day share a header.
            boolean newDay = previousMessage == null || !sdfDate.format(new Date(previousMessage.getTimestamp())).equals(day);
            txtDate.setVisibility(newDay ? View.VISIBLE : View.GONE);
            txtDate.setText(day);
            txtTimestamp.setText(sdf.format(date));

            boolean mine = myId.equals(message.getUserId());
            // Only own layouts have img_seen, and a layout that has it must also have img_sent.
            if (imgSeen != null) {
                // Example: with friendLastVisibleId at 1000, own messages stamped 1000 or earlier
                // show as seen and one stamped 1001 shows as sent.
                boolean seen = message.getTimestamp() <= friendLastVisibleId;
                imgSeen.setVisibility(seen ? View.VISIBLE : View.GONE);
                imgSent.setVisibility(seen ? View.GONE : View.VISIBLE);
            }

            // Both handlers are cleared before the switch sets only the one this message type
            // uses, so a reused row keeps no handler from its earlier message.
            itemView.setOnLongClickListener(null);
            itemView.setOnClickListener(null);
            switch (message.getTypeId()) {
                case GroupMessage.IMAGE:
                    // Images are fetched by their media id directly and have no overlay.
                    loadImage(message.getMediaId(), mine, null);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ImageActivity.class);
                            intent.putExtra("mediaId", message.getMediaId());
                            context.startActivity(intent);
                        }
                    });
                    break;
                case GroupMessage.VIDEO:
                    // The play overlay stays hidden until the thumbnail arrives, and then the load
                    // listener shows it. Thumbnails are stored under the media id plus "-image".
                    layoutPlay.setVisibility(View.GONE);
                    loadImage(message.getMediaId() + "-image", mine, layoutPlay);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap asks the callback to fetch the video instead of playing it
                            // here.
                            callback.downloadVideo(message.getMediaId());
                        }
                    });
                    break;
                case GroupMessage.AUDIO:
                    bindAudio(message);
                    break;
                default:
                    // Unlisted types also land here and show their text.
                    txtMessage.setText(message.getText());
                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            callback.showPopup(message, v);
                            return true;
                        }
                    });
                    break;
            }
        }

        /**
         * Loads a stored image into the bubble; playOverlay shows once it has loaded.
         */
        private void loadImage(String fileId, boolean mine, final View playOverlay) {
            // The OkHttp loader registration is repeated before each image load, so Glide fetches
            // through BaseClient's client.
            Glide.get(context).register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
            Glide.with(context)
                    .load(BaseClient.getStorageUrl() + fileId)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning false leaves the failure to Glide's default handling.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Only video rows pass an overlay.
                            if (playOverlay != null) {
                                playOverlay.setVisibility(View.VISIBLE);
                            }
                            // Returning false lets Glide still put the image into the view.
                            return false;
                        }
                    })
                    .bitmapTransform(new CenterCrop(context), new MaskTransformation(context,
                            mine ? R.drawable.white_bubble : R.drawable.yellow_bubble))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgImage);
        }

        /**
         * Play streams the voice message with the access token; the seek bar follows the player.
         */
        private void bindAudio(final PrivateMessage2 message) {
            // Disabled so it cannot be dragged; it only mirrors the playback position.
            seekBar.setEnabled(false);
            btnPlayStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while a player exists stops and releases it instead of starting
                    // another one.
                    if (mediaPlayer != null) {
                        stopAudio();
                        return;
                    }
                    HashMap<String, String> headers = new HashMap<>();
                    // The token is read at tap time, so each playback uses the current value.
                    headers.put("X-Authorization-Firebase", AccessToken.INSTANCE.getToken());
                    mediaPlayer = new MediaPlayer();
                    try {
                        // If this throws an IOException, stopAudio releases the half-made player
                        // and resets the button before returning.
                        mediaPlayer.setDataSource(context, Uri.parse(BaseClient.getStorageUrl() + message.getMediaId()), headers);
                    } catch (IOException e) {
                        stopAudio();
                        return;
                    }
                    // The progress bar shows until onPrepared. The stop icon appears at once, and
                    // a tap during preparation goes through the stop branch above.
                    callback.showProgressBar();
                    btnPlayStop.setBackgroundResource(R.drawable.ic_stop_black_24dp);
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            callback.hideProgressBar();
                            mp.start();
                            // The maximum is the duration in milliseconds, the same unit
                            // getCurrentPosition uses below.
                            seekBar.setMax(mp.getDuration());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The loop ends by itself once stopAudio sets mediaPlayer to
                                    // null, because no further post is made. Example: at 100 ms
                                    // per tick, a 3-second clip gets about 30 updates.
                                    if (mediaPlayer != null) {
                                        seekBar.setProgress(mediaPlayer.getCurrentPosition());
                                        handler.postDelayed(this, 100);
                                    }
                                }
                            });
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Completion resets everything the same way a manual stop does.
                            stopAudio();
                        }
                    });
                    // Prepared asynchronously, so fetching the stream does not block the main
                    // thread; playback starts in onPrepared.
                    mediaPlayer.prepareAsync();
                }
            });
        }

        /**
         * Works whether or not a player exists. It always hides the progress bar and resets the
         * seek bar and icon, and releases the player only if there is one.
         */
        private void stopAudio() {
            callback.hideProgressBar();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            seekBar.setProgress(0);
            btnPlayStop.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
        }
    }
}
