/*
 * Shows reported group messages in a list, with one row layout for each kind of message: text,
 * image, video or audio. getItemViewType maps each message's type id to a row code.
 * onCreateViewHolder inflates the layout for that code, and onBindViewHolder casts the holder back
 * by the same code, so these three switches must stay in step. Every row sends its block and
 * remove actions, and video download requests, to the ReportsAdapterInterface given at
 * construction. Audio rows stream their file themselves through a MediaPlayer prepared on a
 * background task, and the adapter stops a playing row when it is recycled. All rows format their
 * timestamp with one static formatter.
 */
package com.drarodor.chapp.gui.reports;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.drarodor.chapp.gui.media.ImageActivity;
import com.drarodor.chapp.retrofit.chapp.AccessToken;
import com.drarodor.chapp.retrofit.chapp.BaseClient;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ReportsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row codes returned by getItemViewType and handed back to onCreateViewHolder. They only need
     * to differ from each other within this adapter.
     */
    private static final int TYPE_MESSAGE = 0;
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 2;
    private static final int TYPE_AUDIO = 3;

    /**
     * The pattern gives 24-hour time, then the day, the full month name and a four-digit year. It
     * is static so the static holder classes can reach it, and each adapter construction replaces
     * it using the device locale at that moment.
     */
    private static SimpleDateFormat sdf;

    /**
     * Backing list owned by the adapter. It is filled only through addMessages, which copies the
     * given elements into it.
     */
    private final List<GroupMessage> reports;
    private final LayoutInflater layoutInflater;
    /**
     * Receives every row action. ReportsFragment passes itself here.
     */
    private final ReportsAdapterInterface callback;

    public ReportsAdapter(LayoutInflater layoutInflater, ReportsAdapterInterface callback) {
        this.layoutInflater = layoutInflater;
        this.callback = callback;
        this.reports = new ArrayList<>();
        this.sdf = new SimpleDateFormat("HH:mm, d MMMM yyyy", Locale.getDefault());
    }

    /**
     * Builds the request headers for streaming audio. A new map is made on each call, so the token
     * is read when playback starts, not when the row was bound.
     */
    private static HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Authorization-Firebase", AccessToken.INSTANCE.getToken());
        return headers;
    }

    /**
     * Replaces the whole list instead of appending to it, then redraws every row. An empty list
     * empties the screen. Later changes to the passed list do not show, because its elements were
     * copied.
     */
    public void addMessages(ArrayList<GroupMessage> messages) {
        reports.clear();
        reports.addAll(messages);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        GroupMessage message = reports.get(position);
        int viewType = TYPE_MESSAGE;
        // Any other type id falls back to the text row.
        switch (message.getTypeId()) {
            case GroupMessage.TEXT:
                viewType = TYPE_MESSAGE;
                break;
            case GroupMessage.AUDIO:
                viewType = TYPE_AUDIO;
                break;
            case GroupMessage.VIDEO:
                viewType = TYPE_VIDEO;
                break;
            case GroupMessage.IMAGE:
                viewType = TYPE_IMAGE;
                break;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // getItemViewType only returns these four codes, so one branch always matches and holder
        // is never left null.
        switch (viewType) {
            case TYPE_MESSAGE:
                // attachToRoot is false because RecyclerView adds the row itself. The parent is
                // passed only so the layout parameters of the row are resolved against it.
                holder = new MessageViewHolder(inflater.inflate(R.layout.row_report_message, parent,
                        false));
                break;
            case TYPE_IMAGE:
                holder = new ImageViewHolder(inflater.inflate(R.layout.row_report_image, parent,
                        false));
                break;
            case TYPE_VIDEO:
                holder = new VideoViewHolder(inflater.inflate(R.layout.row_report_video, parent,
                        false));
                break;
            case TYPE_AUDIO:
                holder = new AudioViewHolder(inflater.inflate(R.layout.row_report_audio, parent,
                        false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupMessage message = reports.get(position);
        // Recomputes the row code from the same message, so each cast lands on the holder type
        // that onCreateViewHolder made for that code.
        switch (getItemViewType(position)) {
            case TYPE_MESSAGE:
                ((MessageViewHolder) holder).bind(message, callback);
                break;
            case TYPE_IMAGE:
                ((ImageViewHolder) holder).bind(message, callback);
                break;
            case TYPE_VIDEO:
                ((VideoViewHolder) holder).bind(message, callback);
                break;
            case TYPE_AUDIO:
                ((AudioViewHolder) holder).bind(message, callback);
                break;

        }
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    /**
     * A row scrolled away stops its playback, as its stop button would.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // A click while isPlaying takes the stop branch of the play listener, which releases the
        // player and hides the progress bar.
        if (holder instanceof AudioViewHolder && ((AudioViewHolder) holder).isPlaying) {
            ((AudioViewHolder) holder).btnPlayStop.performClick();
        }
    }

    /**
     * Runs the blocking prepare() off the UI thread. When it fails, onPrepared never fires for
     * that player and onFailure runs on the main thread.
     */
    private static class AudioPrepare extends AsyncTask<MediaPlayer, Void, Void> {

        MediaPlayer mediaPlayer;
        Runnable onFailure;
        /**
         * Set by doInBackground on the worker thread and read in onPostExecute, which AsyncTask
         * runs on the main thread after the background work ends.
         */
        boolean failed;

        AudioPrepare(Runnable onFailure) {
            this.onFailure = onFailure;
        }

        @Override
        protected Void doInBackground(MediaPlayer... params) {

            // Only the first argument is used. The audio row passes exactly one player.
            this.mediaPlayer = params[0];
            try {
                // Blocks until the data source is ready. On success, the player's own prepared
                // listener takes over.
                mediaPlayer.prepare();
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                // A bad source and a player in the wrong state (for instance, one released while
                // it was preparing) both end here instead of ending the task with an exception.
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing runs on success.
            if (failed) {
                onFailure.run();
            }
        }
    }

    /**
     * Text report row: the author, the time, the message body and the two moderation buttons.
     */
    private static class MessageViewHolder extends RecyclerView.ViewHolder {

        private TextView txtMessageAuthorName;
        private TextView txtMessageText;
        private TextView txtReportTimestamp;
        private TextView txtReporterName;
        private Button btnBlockUser;
        private Button btnRemoveReport;
        private ImageView imgImage;
        private View itemView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            txtMessageAuthorName = (TextView) itemView.findViewById(R.id.txt_message_author);
            txtMessageText = (TextView) itemView.findViewById(R.id.txt_message_text);
            txtReportTimestamp = (TextView) itemView.findViewById(R.id.txt_timestamp);
            btnBlockUser = (Button) itemView.findViewById(R.id.btn_block_user);
            btnRemoveReport = (Button) itemView.findViewById(R.id.btn_remove_report);

            this.itemView = itemView;
        }

        public void bind(final GroupMessage message, final ReportsAdapterInterface callback) {
            // posted_by is a format string filled with the author's name.
            txtMessageAuthorName.setText(txtMessageAuthorName.getContext().getString(R.string
                    .posted_by, message.getName()));

            // The timestamp is read as milliseconds since the epoch.
            txtReportTimestamp.setText(sdf.format(new Date(message.getTimestamp())));
            txtMessageText.setText(message.getText());

            // Listeners are set again on every bind, so a recycled row acts on its current message
            // and not on the one it showed before.
            btnBlockUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row changes nothing itself. Both actions are passed to the callback.
                    callback.removeReportAndBlockUser(message);
                }
            });

            btnRemoveReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.removeReport(message);
                }
            });
        }
    }

    /**
     * Image report row. Unlike the text row, it shows no message text, and a tap on it opens the
     * full image.
     */
    private static class ImageViewHolder extends RecyclerView.ViewHolder {

        private TextView txtMessageAuthorName;
        private TextView txtMessageText;
        private TextView txtReportTimestamp;
        private TextView txtReporterName;
        private Button btnBlockUser;
        private Button btnRemoveReport;
        private ImageView imgImage;
        private View itemView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            txtMessageAuthorName = (TextView) itemView.findViewById(R.id.txt_message_author);
            txtReportTimestamp = (TextView) itemView.findViewById(R.id.txt_timestamp);
            btnBlockUser = (Button) itemView.findViewById(R.id.btn_block_user);
            btnRemoveReport = (Button) itemView.findViewById(R.id.btn_remove_report);
            imgImage = (ImageView) itemView.findViewById(R.id.img_message_image);

            this.itemView = itemView;
        }

        public void bind(final GroupMessage message, final ReportsAdapterInterface callback) {
            txtMessageAuthorName.setText(txtMessageAuthorName.getContext().getString(R.string
                    .posted_by, message.getName()));

            txtReportTimestamp.setText(sdf.format(new Date(message.getTimestamp())));

            // Registers an OkHttp-backed loader, so Glide fetches GlideUrl models with a client
            // built from BaseClient's OkHttp builder. The registration runs again on each bind.
            Glide.get(imgImage.getContext()).register(GlideUrl.class, InputStream.class, new
                    OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
            // The image address is the storage base followed by the media id.
            Glide.with(imgImage.getContext())
                    .load(BaseClient.getStorageUrl() + message.getMediaId())
                    .bitmapTransform(new CenterCrop(imgImage.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgImage);

            btnBlockUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.removeReportAndBlockUser(message);
                }
            });

            btnRemoveReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.removeReport(message);
                }
            });

            // A tap anywhere on the row opens ImageActivity, with the media id under the key
            // "mediaId".
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("mediaId", message.getMediaId());
                    Intent intent = new Intent(itemView.getContext(), ImageActivity.class);
                    intent.putExtras(bundle);
                    itemView.getContext().startActivity(intent);
                }
            });

        }
    }

    /**
     * Video report row. It shows a still frame and a play overlay, and asks the callback to fetch
     * the video when tapped.
     */
    private static class VideoViewHolder extends RecyclerView.ViewHolder {

        private TextView txtMessageAuthorName;
        private TextView txtMessageText;
        private TextView txtReportTimestamp;
        private TextView txtReporterName;
        private Button btnBlockUser;
        private Button btnRemoveReport;
        private ImageView imgImage;
        private RelativeLayout layoutPlay;
        private View itemView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            txtMessageAuthorName = (TextView) itemView.findViewById(R.id.txt_message_author);
            txtReportTimestamp = (TextView) itemView.findViewById(R.id.txt_timestamp);
            btnBlockUser = (Button) itemView.findViewById(R.id.btn_block_user);
            btnRemoveReport = (Button) itemView.findViewById(R.id.btn_remove_report);
            imgImage = (ImageView) itemView.findViewById(R.id.img_message_image);
            layoutPlay = (RelativeLayout) itemView.findViewById(R.id.layout_play);
            this.itemView = itemView;
        }

        public void bind(final GroupMessage message, final ReportsAdapterInterface callback) {
            txtMessageAuthorName.setText(txtMessageAuthorName.getContext().getString(R.string
                    .posted_by, message.getName()));

            txtReportTimestamp.setText(sdf.format(new Date(message.getTimestamp())));

            Glide.get(imgImage.getContext()).register(GlideUrl.class, InputStream.class, new
                    OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
            Glide.with(imgImage.getContext())
                    .load(BaseClient.getStorageUrl() + message.getMediaId() + "-image")
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable>
                                target, boolean isFirstResource) {
                            // Returning false lets Glide run its normal failure handling, and the
                            // play overlay is left as it was.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model,
                                                       Target<GlideDrawable>
                                target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // The overlay appears only once the still frame has loaded.
                            layoutPlay.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .bitmapTransform(new CenterCrop(imgImage.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgImage);

            btnBlockUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.removeReportAndBlockUser(message);
                }
            });

            btnRemoveReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.removeReport(message);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ReportsFragment turns this into a presenter download by media id.
                    callback.downloadVideo(message);
                }
            });
        }
    }

    /**
     * Audio report row that plays the file in place. isPlaying, mediaPlayer and timer carry the
     * playback state between the click listener, the player callbacks and the timer's UI-thread
     * task.
     */
    private static class AudioViewHolder extends RecyclerView.ViewHolder {

        private final ImageButton btnPlayStop;
        private final SeekBar seekBar;
        private TextView txtMessageAuthorName;
        private TextView txtMessageText;
        private TextView txtReportTimestamp;
        private TextView txtReporterName;
        private Button btnBlockUser;
        private Button btnRemoveReport;
        private View itemView;

        /**
         * Stays true from the click that starts loading until stop, completion or failure. A
         * second click while the player is still preparing therefore takes the stop branch.
         */
        private boolean isPlaying = false;
        private MediaPlayer mediaPlayer;
        private Uri audioUri;
        private Timer timer;

        public AudioViewHolder(View itemView) {
            super(itemView);
            txtMessageAuthorName = (TextView) itemView.findViewById(R.id.txt_message_author);
            txtReportTimestamp = (TextView) itemView.findViewById(R.id.txt_timestamp);
            btnBlockUser = (Button) itemView.findViewById(R.id.btn_block_user);
            btnRemoveReport = (Button) itemView.findViewById(R.id.btn_remove_report);
            btnPlayStop = (ImageButton) itemView.findViewById(R.id.btn_play_stop);
            seekBar = (SeekBar) itemView.findViewById(R.id.seekbar);
            this.itemView = itemView;
        }

        public void bind(final GroupMessage message, final ReportsAdapterInterface callback) {
            txtMessageAuthorName.setText(txtMessageAuthorName.getContext().getString(R.string
                    .posted_by, message.getName()));

            txtReportTimestamp.setText(sdf.format(new Date(message.getTimestamp())));

            btnBlockUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.removeReportAndBlockUser(message);
                }
            });

            btnRemoveReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.removeReport(message);
                }
            });

            // Built at bind time from the current message, so the play listener streams the
            // message the row now shows.
            audioUri = Uri.parse(BaseClient.getStorageUrl() + message.getMediaId());
            btnPlayStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop branch: release the player and drop the reference. The timer task then
                    // sees null on its next tick and cancels itself.
                    if (isPlaying) {
                        isPlaying = false;
                        btnPlayStop.setBackground(btnPlayStop.getContext().getResources().getDrawable
                                (R.drawable.ic_play_arrow_black_24dp));

                        mediaPlayer.release();
                        mediaPlayer = null;
                        callback.hideProgressBar();
                    } else {
                        // Start branch: the flag and icon switch at once, and the progress bar
                        // covers the wait until onPrepared.
                        isPlaying = true;
                        callback.showProgressBar();
                        btnPlayStop.setBackground(btnPlayStop.getContext().getResources().getDrawable
                                (R.drawable.ic_stop_black_24dp));
                        mediaPlayer = new MediaPlayer();
                        // Plays through the media volume stream.
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try {
                            // The token header is sent with the request for the audio file.
                            mediaPlayer.setDataSource(btnPlayStop.getContext(), audioUri, getHeaders
                                    ());
                            // Both listeners are set before the background prepare starts, so they
                            // are in place whenever it finishes.
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mediaPlayer.start();
                                    callback.hideProgressBar();
                                    // getDuration is in milliseconds, so the range of the bar is
                                    // the length of the clip. A 3500 ms clip gives a max of 3500.
                                    seekBar.setMax(mediaPlayer.getDuration());
                                    seekBar.setProgress(0);
                                    timer = new Timer();
                                    // Every 100 ms the bar moves forward by 100. This counts
                                    // elapsed time by ticks instead of reading the player's
                                    // position: after 10 ticks of the 3500 ms clip, the bar shows
                                    // 1000.
                                    timer.scheduleAtFixedRate(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // TimerTask runs on the timer's own thread. The check
                                            // on mediaPlayer and the cancel are moved to the UI
                                            // thread, where mediaPlayer is changed.
                                            callback.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mediaPlayer != null && mediaPlayer
                                                            .isPlaying()) {
                                                        seekBar.post(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                seekBar.setProgress(seekBar
                                                                        .getProgress() + 100);
                                                            }
                                                        });
                                                    } else {
                                                        // Once the player is gone or no longer playing, the
                                                        // timer stops. cancel ends the schedule and purge
                                                        // drops the cancelled task.
                                                        timer.cancel();
                                                        timer.purge();
                                                    }
                                                }
                                            });
                                        }
                                    }, 0, 100);
                                }
                            });
                            // At the end of the clip, the row resets to the play state and frees
                            // the player. onPrepared has already hidden the progress bar.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer
                                    .OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    isPlaying = false;
                                    seekBar.setProgress(0);
                                    btnPlayStop.setBackground(btnPlayStop.getContext()
                                            .getResources()
                                            .getDrawable(R.drawable.ic_play_arrow_black_24dp));
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                            });

                            // Captures this exact player, so a later failure can be matched to it.
                            final MediaPlayer player = mediaPlayer;
                            new AudioPrepare(() -> {
                                // If the user has stopped or restarted playback in the meantime,
                                // mediaPlayer is null or a newer player, and the failure is
                                // ignored. Otherwise, the click runs the stop branch to reset the
                                // row.
                                if (mediaPlayer == player) {
                                    btnPlayStop.performClick();
                                }
                            }).execute(mediaPlayer);
                        } catch (IOException e) {
                            // setDataSource failed. The start branch is undone the same way the
                            // stop branch would undo it.
                            Log.e(getClass().getName(), e.toString());
                            Log.e(getClass().getName(), "prepare() failed");
                            isPlaying = false;
                            btnPlayStop.setBackground(btnPlayStop.getContext().getResources()
                                    .getDrawable(R.drawable.ic_play_arrow_black_24dp));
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
     * Actions and UI hooks that a row needs from its host. getActivity is used only to reach the
     * UI thread from the playback timer.
     */
    public interface ReportsAdapterInterface {

        void removeReportAndBlockUser(GroupMessage message);

        void removeReport(GroupMessage message);

        void downloadVideo(GroupMessage message);


        void showProgressBar();

        void hideProgressBar();

        Activity getActivity();
    }

}
