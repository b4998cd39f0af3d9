/*
 * Runs the private chat screen between the signed-in user and one friend, backed by the Realtime
 * Database node user-chats/<chatId> with its messages, lastSeen and typing children. The presenter
 * supplies the chat, user and friend ids and does the sending, uploading and downloading, while
 * this fragment reads and listens to the database and drives the views. loadMessages fetches the
 * newest page once and then attaches a live listener to the newest ten messages; scrolling to the
 * top pages older messages using the lastMessageId cursor. Camera, gallery and video results are
 * held in onActivityResult and handed to the presenter in onResume. The three live listeners are
 * removed in onPause, which also clears the foreground flags, the typing flag and any open
 * recording dialog.
 */
package com.drarodor.chapp.gui.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.PrivateMessage2;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.DialogUtils;
import com.drarodor.chapp.Utils.IntentHelper;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import me.leolin.shortcutbadger.ShortcutBadger;

public class PrivateChatFragment extends BaseFragment<ChatContracts.PrivateChatPresenter> implements
        ChatContracts.PrivateChatView, PrivateChatAdapter.PrivateChatAdapterInterface, View.OnClickListener {

    /**
     * Request codes that notifyPresenterOnActivityResult switches on to choose the presenter
     * callback. A savedRequestCode of 0 matches none of them and means no result is waiting.
     */
    private final int REQUEST_CAMERA = 1001;
    private final int SELECT_FILE = 1002;
    private final int RECORD_VIDEO = 1003;

    /**
     * Host activity, checked and set in onAttach; used for the toolbar, for closing the screen and
     * for starting the video player.
     */
    private ChatActivityInterface callback;

    private DatabaseReference mFirebaseDatabaseReference;
    private DatabaseReference lastSeenReference;
    private DatabaseReference newMessagesReference;
    private DatabaseReference typingReference;
    private EditText textMessage;
    private Button btnSend;
    private ImageButton btnSendMedia;
    private TextView txtName;
    private ImageView imgLogo;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private ProgressBar progressBarSmall;
    private RecyclerView mMessageRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private PrivateChatAdapter privateChatAdapter;
    private NewMessagesEventListener newMessagesEventListener;
    private LastSeenMessageEventListener lastSeenMessageEventListener;
    private TypingEventListener typingEventListener;
    private TextView txtTyping;
    private CountDownTimer typingTimer;
    /**
     * Filled only for RESULT_OK results and consumed on the next onResume. A cancelled result
     * leaves whatever was stored before.
     */
    private int savedRequestCode;
    private Intent savedActivityResultData;
    /**
     * Values read from the lastSeen node for each user id and passed to the adapter. Both stay 0
     * until the lastSeen listener first reads them.
     */
    private long myLastSeenId;
    private long friendLastSeenId;
    /**
     * Cursor for paging back. It is null before the first page arrives, which blocks scroll
     * paging. After a full page it holds the key of the oldest fetched message, which is not shown
     * yet. It becomes an empty string once a page comes back with fewer than limit messages.
     */
    private String lastMessageId;
    /**
     * State for showAudioRecordDialog: isPlayerMode false means the button records, true means it
     * plays the finished recording. The dismiss listener resets all three flags, so each dialog
     * starts in record mode.
     */
    boolean isRecording;
    boolean isPlaying;
    private Dialog recordingDialog;

    boolean isPlayerMode = false;
    /**
     * Counter timer shared by recording and playback; only one of the two runs at a time. Each
     * task cancels the timer itself once its recorder or player is gone.
     */
    private Timer timer;
    /**
     * Page size, one more than the ten messages shown per page, because a full page keeps its
     * oldest message back as the cursor. Example: 11 children arrive, the first key becomes
     * lastMessageId and the other 10 are added.
     */
    private int limit = 11;
    /**
     * Idle time in milliseconds after the last text change before the typing flag is set back to
     * false.
     */
    private static final int typingCounterLimit = 1000;
    private boolean loading = false;
    /**
     * Non-null only while a recording or playback is active; they are released and nulled when
     * stopped and in onPause.
     */
    private MediaRecorder mediaRecorder = null;
    private MediaPlayer mediaPlayer = null;

    public static PrivateChatFragment newInstance() {
        return new PrivateChatFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ChatActivityInterface. Any other host fails here with an
        // exception, so callback is non-null afterwards.
        if (!(context instanceof ChatActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement " + ChatActivityInterface.class.getSimpleName());
        }
        callback = (ChatActivityInterface) context;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Utils.REQUEST_MEDIA:
                // An empty grantResults array, as happens when the request is interrupted, does
                // nothing. Otherwise every requested permission must be granted before the action
                // is retried.
                if (grantResults.length > 0) {
                    boolean userChoseYes = true;
                    for (int result : grantResults)
                        if (result != PackageManager.PERMISSION_GRANTED)
                            userChoseYes = false;
                    if (userChoseYes) {
                        // Goes back into selectMedia, which now passes its permission check and
                        // shows the media chooser.
                        selectMedia();
                    }
                }
                break;
            case Utils.REQUEST_STORAGE:
                if (grantResults.length > 0) {
                    boolean userChoseYes = true;
                    for (int result : grantResults)
                        if (result != PackageManager.PERMISSION_GRANTED)
                            userChoseYes = false;

                    if (userChoseYes) {
                        // Uses the media id stored by downloadVideo(fileId) before the permission
                        // request began.
                        presenter.downloadVideo();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor prefEditor = prefs.edit();
        // commit() writes synchronously, so these values are stored before the method goes on.
        // onPause writes false and "0" back.
        prefEditor.putBoolean("isInForeground", true);
        prefEditor.putString("friendId", presenter.getFriendId());
        prefEditor.commit();

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification for this friend, whose id is the hash code of the friend id.
        notificationManager.cancel(presenter.getFriendId().hashCode());
        // Runs after onActivityResult when the user comes back from the camera, gallery or video
        // recorder, so the presenter gets the result with the fragment already resumed.
        notifyPresenterOnActivityResult();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are stored; the presenter hears about them in
        // notifyPresenterOnActivityResult.
        if (resultCode == Activity.RESULT_OK) {
            savedRequestCode = requestCode;
            savedActivityResultData = data;
        }
    }

    public void notifyPresenterOnActivityResult() {
        // With no stored result (code 0) no case matches and nothing is sent.
        switch (savedRequestCode) {
            case REQUEST_CAMERA:
                presenter.onCaptureImageResult(savedActivityResultData);
                break;
            case SELECT_FILE:
                presenter.onSelectFromGalleryResult(savedActivityResultData);
                break;
            case RECORD_VIDEO:
                presenter.onCaptureVideoResult(savedActivityResultData);
                break;
        }

        // Clearing both fields keeps a later resume from handing the same result to the presenter
        // again.
        savedRequestCode = 0;
        savedActivityResultData = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        // Needed so onOptionsItemSelected receives the toolbar's home item.
        setHasOptionsMenu(true);

        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
        textMessage = view.findViewById(R.id.messageEditText);
        btnSend = view.findViewById(R.id.sendButton);
        progressBar = view.findViewById(R.id.progressBar);
        btnSendMedia = view.findViewById(R.id.sendMediaButton);
        mMessageRecyclerView = view.findViewById(R.id.messageRecyclerView);
        progressBarSmall = view.findViewById(R.id.progressBarSmall);
        imgLogo = view.findViewById(R.id.logo);
        toolbar = view.findViewById(R.id.toolbar);
        txtName = view.findViewById(R.id.txt_toolbar_title);
        txtTyping = view.findViewById(R.id.txt_typing);

        callback.setActionBar(toolbar);

        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setSmoothScrollbarEnabled(true);
        // Lays the list out from the bottom, so the newest messages show first and paging adds
        // older ones above them.
        mLinearLayoutManager.setStackFromEnd(true);
        mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);

        privateChatAdapter = new PrivateChatAdapter(getContext(), this);
        mMessageRecyclerView.setAdapter(privateChatAdapter);

        textMessage.addTextChangedListener(new mTextWatcher());
        btnSend.setOnClickListener(this);
        btnSendMedia.setOnClickListener(this);

        mMessageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Checks only once scrolling has stopped, so a fling sends at most one query.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    int visibleItemCount = recyclerView.getChildCount();
                    int totalItemCount = mLinearLayoutManager.getItemCount();
                    int firstVisibleItemIndex = mLinearLayoutManager.findFirstVisibleItemPosition();

                    // The loading flag blocks a second query while one is in flight. It is cleared
                    // on both success and cancellation so a later scroll can retry. Until the first
                    // page has arrived there is no cursor to page from.
                    if (firstVisibleItemIndex == 0 && !loading && lastMessageId != null) {
                        loading = true;
                        Log.d("lastMessageId", lastMessageId);
                        progressBarSmall.setVisibility(View.VISIBLE);

                        // endAt is inclusive, so the message held back as the cursor is the newest
                        // one of this page and gets added now. Example: the first page fetched
                        // k1..k11 and kept k1 back; this query ends at k1, adds it along with nine
                        // older keys, and keeps the oldest as the new cursor.
                        mFirebaseDatabaseReference.child("user-chats").child(presenter.getChatId()).child("messages")
                                .orderByKey().endAt(lastMessageId).limitToLast(limit)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        progressBarSmall.setVisibility(View.GONE);

                                        Log.d("paginationSnapshot", dataSnapshot.toString());
                                        int counter = 0;
                                        boolean addAllMessages = false;
                                        // A short page means the start of the chat has been
                                        // reached: every message is added and the cursor is set to
                                        // an empty string.
                                        if (dataSnapshot.getChildrenCount() < limit) {
                                            addAllMessages = true;
                                            lastMessageId = "";
                                        }
                                        // On a full page the oldest message is kept only as the cursor for the next page
                                        for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                                            PrivateMessage2 message = messageSnapshot.getValue(PrivateMessage2.class);
                                            if (counter == 0 && !addAllMessages) {
                                                lastMessageId = messageSnapshot.getKey();
                                            } else {
                                                privateChatAdapter.addMessage(message);
                                            }
                                            counter++;
                                        }
                                        // In both branches the value passed is the number of
                                        // messages just added: counter on a short page and counter
                                        // - 1 on a full one, because one message was kept back.
                                        if (addAllMessages)
                                            privateChatAdapter.notifyItemChanged(counter);
                                        else
                                            privateChatAdapter.notifyItemChanged(counter - 1);
                                        loading = false;
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        loading = false;
                                    }
                                });
                    }
                }
            }
        });

        // Clears the launcher badge and the stored badge count when the chat is opened.
        ShortcutBadger.applyCount(getContext(), 0);
        SharedPrefUtil.setBadgeCount(0, getContext());

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow closes the host activity.
            case android.R.id.home:
                callback.finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showFriend(final User friend, String friendName) {
        // Skips the update when the presenter reports back after the fragment has been detached.
        if (isAdded()) {
            txtName.setText(friendName);
            try {
                // Registers a loader built from BaseClient's OkHttp client, so Glide fetches
                // avatars through that client's settings.
                Glide.get(imgLogo.getContext())
                        .register(GlideUrl.class, InputStream.class,
                                new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));


                Glide.with(imgLogo.getContext())
                        .load(BaseClient.getStorageUrl() + friend.getAvatarUrl())
                        .placeholder(R.drawable.avatar_user_small)
                        .dontAnimate()
                        .bitmapTransform(new CropCircleTransformation(Glide.get(imgLogo.getContext()).getBitmapPool()))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imgLogo);

                // Tapping the avatar opens the friend's profile in a new dialog.
                imgLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.showProfileWithoutStartButton(friend, new Dialog(getContext()),getContext());}
                });

            } catch (Exception e) {

            }
        }
    }

    @Override
    public void loadMessages(String chatId) {
        DatabaseReference messagesReference = mFirebaseDatabaseReference.child("user-chats").child(chatId).child("messages");
        // Fetches the newest limit messages once, using the same cursor rule as scroll paging: a
        // full page keeps its oldest key as lastMessageId and shows the other ten.
        messagesReference.limitToLast(limit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                progressBar.setVisibility(View.GONE);

                int counter = 0;
                boolean addAllMessages = false;
                if (dataSnapshot.getChildrenCount() < limit) {
                    addAllMessages = true;
                    lastMessageId = "";
                }
                // Tracks the highest non-null timestamp on the page. If it is newer than the
                // adapter's value for this user, the presenter is asked to update this user's
                // last-seen time.
                long maxTimestamp = 0;
                for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                    PrivateMessage2 message = messageSnapshot.getValue(PrivateMessage2.class);
                    if (counter == 0 && !addAllMessages) {
                        lastMessageId = messageSnapshot.getKey();
                    } else {
                        privateChatAdapter.addWithCheckAndScroll(message);
                    }
                    counter++;
                    maxTimestamp = message.getTimestamp() != null ? Math.max(maxTimestamp, message.getTimestamp()) : maxTimestamp;
                }
                if (maxTimestamp > privateChatAdapter.getMyLastVisibleId())
                    setMyLastSeen(maxTimestamp);

                // The live listener is attached only after the first page is processed. It gets
                // the newest ten messages right away and again on every change under messages.
                newMessagesEventListener = new NewMessagesEventListener();
                newMessagesReference = mFirebaseDatabaseReference.child("user-chats").child(chatId).child("messages");
                newMessagesReference.orderByKey().limitToLast(10).addValueEventListener(newMessagesEventListener);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    @Override
    public void startCameraIntent(File currentMediaImage) {
        // Presumably records the photo into the given file; the result comes back with
        // REQUEST_CAMERA.
        Intent cameraIntent = IntentHelper.cameraIntent(getContext(), currentMediaImage);
        IntentHelper.safeStartActivityForResult(this, cameraIntent, REQUEST_CAMERA);
    }

    @Override
    public void startImageSelectionIntent() {
        IntentHelper.safeStartActivityForResult(this, IntentHelper.galleryIntent(getContext()), SELECT_FILE);
    }

    @Override
    public void showAudioRecordDialog2(File currentMediaAudio) {
        // Leaves recording to DialogUtils and uploads the file as an audio message when that
        // dialog asks.
        DialogUtils.openAudioRecord(getContext(), currentMediaAudio, new DialogUtils.AudioRecordDialogInterface() {
            @Override
            public void uploadFile() {
                presenter.uploadFile(GroupMessage.AUDIO);
            }
        });
    }

    @Override
    public void showAudioRecordDialog(final File currentMediaAudio) {
        // Two-mode dialog driven by one button. In record mode the first tap starts recording and
        // the second stops it and switches to player mode. In player mode taps toggle playback of
        // the recorded file.
        recordingDialog = new Dialog(getContext());
        recordingDialog.setContentView(R.layout.dialog_recording);
        isPlaying = false;
        isRecording = false;
        final ImageButton btnRecordStopPlay = recordingDialog.findViewById(R.id.btn_record_stop_play);
        final Button btnOk = recordingDialog.findViewById(R.id.btn_send);
        final TextView txtCounter = recordingDialog.findViewById(R.id.tv_player_counter);

        btnRecordStopPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isPlayerMode) {
                    if (isPlaying) {
                        isPlaying = false;
                        btnRecordStopPlay.setBackground(getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                        // Stopping by hand resets the counter to zero over the full duration,
                        // which is read before the player is released.
                        txtCounter.setText(Utils.getStringFromMilis(0) + "/" + Utils.getStringFromMilis(mediaPlayer.getDuration()));
                        mediaPlayer.release();
                        mediaPlayer = null;
                    } else {
                        isPlaying = true;
                        btnRecordStopPlay.setBackground(getResources().getDrawable(R.drawable.ic_stop_black_24dp));
                        mediaPlayer = new MediaPlayer();
                        try {
                            mediaPlayer.setDataSource(currentMediaAudio.getPath());
                            // prepare() runs synchronously on the UI thread; an IOException is
                            // only logged, and isPlaying stays true.
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            // When playback ends by itself the button, counter and player are
                            // reset the same way as a manual stop.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    isPlaying = false;
                                    btnRecordStopPlay.setBackground(getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                                    txtCounter.setText(Utils.getStringFromMilis(0) + "/" + Utils.getStringFromMilis(mediaPlayer.getDuration()));
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                            });
                            timer = new Timer();
                            // Timer tasks run on a background thread, so every view update is
                            // moved to the UI thread. Once the player stops or is released, the
                            // next tick cancels the timer.
                            timer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                                txtCounter.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        txtCounter.setText(Utils.getStringFromMilis(mediaPlayer.getCurrentPosition()) + "/" + Utils.getStringFromMilis(mediaPlayer.getDuration()));
                                                    }
                                                });
                                            } else {
                                                timer.cancel();
                                                timer.purge();
                                            }
                                        }
                                    });
                                }
                            }, 0, 1000);
                        } catch (IOException e) {
                            Log.e(getClass().getName(), "prepare() failed");
                        }
                    }
                } else {
                    if (isRecording) {
                        // Outside touches may dismiss the dialog again once recording stops; while
                        // recording they are blocked.
                        recordingDialog.setCanceledOnTouchOutside(true);
                        isRecording = false;
                        isPlayerMode = true;
                        btnRecordStopPlay.setBackground(getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                        timer.cancel();
                        try {
                            // stop() throws a RuntimeException when too little was recorded, such
                            // as stopping right after starting. It is logged, and release still
                            // runs.
                            mediaRecorder.stop();
                        } catch (RuntimeException e) {
                            Log.e(getClass().getName(), "stop() failed");
                        }
                        mediaRecorder.release();
                        mediaRecorder = null;
                        txtCounter.setTextColor(Color.parseColor("#000000"));
                        // The counter text holds the elapsed time, so it is parsed back to get the
                        // length. Example: "00:07" becomes 0 over 7000 ms.
                        txtCounter.setText(Utils.getStringFromMilis(0) + "/" + Utils.getStringFromMilis(Utils.getMilisFromMinAndSecs(txtCounter.getText().toString())));
                    } else {
                        recordingDialog.setCanceledOnTouchOutside(false);
                        isRecording = true;
                        btnRecordStopPlay.setBackground(getResources().getDrawable(R.drawable.ic_stop_red));
                        mediaRecorder = new MediaRecorder();
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mediaRecorder.setOutputFile(currentMediaAudio.getPath());
                        try {
                            // If prepare fails, the recorder is released and the dialog returns to
                            // its idle record state, with its stop icon still showing.
                            mediaRecorder.prepare();
                        } catch (IOException e) {
                            Log.e(getClass().getName(), "prepare() failed");
                            recordingDialog.setCanceledOnTouchOutside(true);
                            mediaRecorder.release();
                            mediaRecorder = null;
                            isRecording = false;
                            return;
                        }

                        mediaRecorder.start();
                        txtCounter.setTextColor(Color.parseColor("#cf0000"));
                        // The counter starts at 00:00 and gains one second per tick after a
                        // one-second delay. Each tick parses the current text and adds 1000 ms
                        // instead of reading the clock.
                        txtCounter.setText("00:00");
                        timer = new Timer();
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mediaRecorder != null) {
                                            txtCounter.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    txtCounter.setText(Utils.getStringFromMilis(Utils.getMilisFromMinAndSecs(txtCounter.getText().toString()) + 1000));
                                                }
                                            });
                                        } else {
                                            timer.cancel();
                                            timer.purge();
                                        }
                                    }
                                });
                            }
                        }, 1000, 1000);
                    }
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while recording. It uploads only when a recording has been finished
                // (player mode), and dismissing without one just closes the dialog.
                if (!isRecording) {
                    if (isPlayerMode)
                        presenter.uploadFile(GroupMessage.AUDIO);
                    recordingDialog.dismiss();
                }
            }
        });

        recordingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing, including the dismiss from onPause, resets the state so the next
                // dialog starts in record mode.
                isPlaying = false;
                isRecording = false;
                isPlayerMode = false;
            }
        });

        recordingDialog.show();
    }

    @Override
    public void showVideoRecordIntent(File currentMediaVideo) {
        // The recorded video comes back through onActivityResult with RECORD_VIDEO.
        IntentHelper.safeStartActivityForResult(this, IntentHelper.videoIntent(currentMediaVideo), RECORD_VIDEO);
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showPopup(final PrivateMessage2 message, View v) {
        // Popup with a single copy action. The message text is used as both the clip label and its
        // content.
        PopupMenu popup = new PopupMenu(getContext(), v);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_popup_copy_text, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_copy_text:
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(message.getText(), message.getText());
                        clipboard.setPrimaryClip(clip);
                        break;
                }
                return false;
            }
        });
        popup.show();
    }

    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void startLastSeenListener() {
        // Live listener on lastSeen, which maps user ids to values; it is removed in onPause.
        lastSeenMessageEventListener = new LastSeenMessageEventListener();
        lastSeenReference = mFirebaseDatabaseReference.child("user-chats").child(presenter.getChatId()).child("lastSeen");

        lastSeenReference.orderByKey().addValueEventListener(lastSeenMessageEventListener);
    }

    @Override
    public void startTypingListener() {
        typingEventListener = new TypingEventListener();
        // Live listener on typing, which maps user ids to booleans; it is removed in onPause.
        typingReference = mFirebaseDatabaseReference.child("user-chats").child(presenter.getChatId()).child("typing");

        typingReference.orderByKey().addValueEventListener(typingEventListener);
    }

    @Override
    public void clearInputText() {
        // Programmatic changes like this one also reach mTextWatcher.
        textMessage.setText("");
    }

    @Override
    public void startVideoPlayer(Uri uri) {
        callback.startVideoPlayer(uri);
    }

    @Override
    public void showVideoDownloadError() {
        Toast.makeText(getContext(), R.string.error_occurred_during_downloading_video, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void smoothScrollToPosition() {
        // Scrolls to the last adapter position, which holds the newest message.
        mLinearLayoutManager.smoothScrollToPosition(mMessageRecyclerView, null, mMessageRecyclerView.getAdapter().getItemCount() - 1);
    }

    @Override
    public void downloadVideo(String fileId) {
        // The id is stored before the permission check, so a download started from
        // onRequestPermissionsResult still has it.
        presenter.setMediaId(fileId);
        boolean result = Utils.checkStoragePersmission(this, getContext());
        if (result) {
            presenter.downloadVideo();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendButton:
                // Input that is empty or only whitespace is not sent; any other input is sent
                // untrimmed.
                if (!textMessage.getText().toString().trim().isEmpty()) {
                    presenter.sendTextMessage(textMessage.getText().toString());
                }
                break;
            case R.id.sendMediaButton:
                selectMedia();
                break;
        }
    }

    private void selectMedia() {
        // When the check fails nothing is shown here; a granted REQUEST_MEDIA result calls
        // selectMedia again.
        boolean result = Utils.checkPermission(this, getContext());
        if (result) {
            // Overrides the row view only to force black text on the list items.
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = view.findViewById(android.R.id.text1);
                    textView.setTextColor(Color.BLACK);
                    return view;
                }
            };
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
            arrayAdapter.add(getResources().getString(R.string.select_image_camera));
            arrayAdapter.add(getResources().getString(R.string.select_image_gallery));
            arrayAdapter.add(getResources().getString(R.string.record_audio));
            arrayAdapter.add(getResources().getString(R.string.record_video));
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Positions follow the order of the add calls above: camera, gallery, audio,
                    // video. Reordering the items means reordering these cases too.
                    switch (item) {
                        case 0:
                            presenter.cameraIntent(getContext());
                            break;
                        case 1:
                            presenter.galleryIntent();
                            break;
                        case 2:
                            presenter.audioRequest(getContext());
                            break;
                        case 3:
                            presenter.videoIntent(getContext());
                            break;
                    }
                }
            });
            builder.show();
        }
    }

    public void setMyLastSeen(long myLastSeen) {
        // The argument is only logged; the presenter decides which timestamp to store.
        Log.d("setLastSeenIdRequest", String.valueOf(myLastSeen));
        presenter.updateMyLastSeenTimestamp();
    }

    private void setTyping(boolean typing) {
        try {
            // updateChildren writes only this user's key under typing and leaves the friend's flag
            // as it is. Any exception, such as ids not yet available from the presenter, is
            // ignored.
            Map<String, Object> update = new HashMap<>();
            update.put(presenter.getMyId(), typing);
            DatabaseReference updateRef = mFirebaseDatabaseReference.child("user-chats").child(presenter.getChatId()).child("typing");
            updateRef.updateChildren(update);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("isInForeground", false);
        // "0" is written in place of the friend id while this chat is not in the foreground.
        prefEditor.putString("friendId", "0");
        prefEditor.apply();

        setTyping(false);
        // Recording and playback are stopped and released before the dialog is dismissed. The
        // dismiss then resets the dialog's state flags.
        if (recordingDialog != null && recordingDialog.isShowing()) {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (timer != null) {
                timer.cancel();
            }
            recordingDialog.dismiss();
        }

        try {
            // Each listener is removed only if it and its reference were set up, then nulled, so a
            // second pause does nothing.
            if (newMessagesEventListener != null && newMessagesReference != null) {
                newMessagesReference.removeEventListener(newMessagesEventListener);
                newMessagesEventListener = null;
            }
            if (lastSeenMessageEventListener != null && lastSeenReference != null) {
                lastSeenReference.removeEventListener(lastSeenMessageEventListener);
                lastSeenMessageEventListener = null;
            }
            if (typingEventListener != null && typingReference != null) {
                typingReference.removeEventListener(typingEventListener);
                typingEventListener = null;
            }
            // If a typing countdown is still pending, the flag is written false once more; that
            // countdown's onFinish will write false again later.
            if (typingTimer != null)
                setTyping(false);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class TypingEventListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d("typingSnapShot", dataSnapshot.toString());

            // The typing node read as a map of user id to flag. If the node is missing the map is
            // null, the exception is caught, and both flags stay false, which hides the indicator.
            HashMap<String, Boolean> ids = (HashMap<String, Boolean>) dataSnapshot.getValue();

            Boolean myTyping = false;
            Boolean friendTyping = false;

            String myId = presenter.getMyId();
            try {
                if (ids.containsKey(myId))
                    myTyping = ids.get(myId);
                if (ids.containsKey(presenter.getFriendId()))
                    friendTyping = ids.get(presenter.getFriendId());
            } catch (Exception ex) {
            }

            // Callbacks can arrive after the fragment is detached; views and resources are touched
            // only while it is added. Only the friend's flag changes the view.
            if (isAdded()) {
                if (friendTyping) {
                    Log.d(presenter.getFriendId(), "start typing");
                    txtTyping.setText(presenter.getFriendName() + " " + getResources().getString(R.string.is_typing));
                    txtTyping.setVisibility(View.VISIBLE);
                } else {
                    Log.d(presenter.getFriendId(), "stop typing");
                    txtTyping.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }

    private class LastSeenMessageEventListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            Log.d("actualizationSnapShot", dataSnapshot.toString());

            // Values are read as Longs per user id. A missing node or key throws, and the catch
            // keeps the earlier value for anything not yet assigned.
            HashMap<String, Long> ids = (HashMap<String, Long>) dataSnapshot.getValue();

            try {
                myLastSeenId = ids.get(presenter.getMyId());
                friendLastSeenId = ids.get(presenter.getFriendId());
            } catch (Exception ex){}

            // Both values go to the adapter on every change, together with the friend id.
            privateChatAdapter.setMyLastVisibleId(myLastSeenId);
            privateChatAdapter.setFriendLastVisibleId(friendLastSeenId, presenter.getFriendId());
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    private class mTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Debounce: the first change after an idle period writes true, and each later change
            // only restarts the countdown. Example: changes at 0, 300 and 700 ms write true at 0
            // ms and false at about 1700 ms.
            if (typingTimer == null) {
                Log.d("typing","start");
                setTyping(true);
            }
            else
                typingTimer.cancel();
            // Count-down length and tick interval are both typingCounterLimit, so only onFinish
            // matters.
            typingTimer = new CountDownTimer(typingCounterLimit, typingCounterLimit) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    // Nulling the timer lets the next keystroke write true again.
                    typingTimer = null;
                    setTyping(false);
                    Log.d("timer", "finished");
                    Log.d("typing","end");
                }
            };
            typingTimer.start();
        }

    }

    private class NewMessagesEventListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Each call carries the whole current set of the newest ten messages, and every one is
            // passed to addWithCheckAndScroll. The highest non-null timestamp then decides whether
            // the last-seen update runs, as in loadMessages.
            long maxTimestamp = 0;
            for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                PrivateMessage2 message = messageSnapshot.getValue(PrivateMessage2.class);
                privateChatAdapter.addWithCheckAndScroll(message);
                maxTimestamp = message.getTimestamp() != null ? Math.max(maxTimestamp, message.getTimestamp()) : maxTimestamp;
            }
            if (maxTimestamp > privateChatAdapter.getMyLastVisibleId())
                setMyLastSeen(maxTimestamp);

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }

    @Override
    public void showError() {
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }
}
