/*
 * Shows one group's chat and passes the user's actions to the presenter, which answers through the
 * GroupChatView methods. Messages are read from Firebase under rooms/<groupId>/messages in three
 * ways: a first page in loadMessages, older pages when the list is scrolled to its top, and a live
 * listener on the newest keys. The first two share the lastMessageId cursor and the loading flag.
 * Activity results are stored in onActivityResult and handed to the presenter in onResume. The
 * properties and recording dialogs keep their state in fields that the asynchronous callbacks and
 * onPause check before they touch any views.
 */
package com.drarodor.chapp.gui.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.DialogUtils;
import com.drarodor.chapp.Utils.IntentHelper;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.adapter.SearchUsersListAdapter;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * The host activity has to implement ChatActivityInterface (onAttach enforces this) because
 * navigation, the action bar, video playback and finishing all go through it.
 */
public class GroupChatFragment extends BaseFragment<ChatContracts.GroupChatPresenter>
        implements ChatContracts.GroupChatView, GroupChatAdapter.GroupChatAdapterInterface, View.OnClickListener {
    /**
     * Request codes for the camera, gallery and video intents; notifyPresenterOnActivityResult
     * matches them. They must stay non-zero, because savedRequestCode 0 means that no result is
     * waiting.
     */
    private final int REQUEST_CAMERA = 1001,
            SELECT_FILE = 1002,
            RECORD_VIDEO = 1003;
    /**
     * Flags for the recording dialog. isRecording is set while the recorder runs, isPlayerMode
     * once a take has been stopped, and isPlaying while that take plays back; the dialog's dismiss
     * listener clears all three.
     */
    boolean isPlaying;
    boolean isRecording;
    boolean isPlayerMode = false;
    /**
     * Holds the request code of the last RESULT_OK activity result until onResume passes it on; 0
     * means nothing is pending.
     */
    private int savedRequestCode;
    private Intent savedActivityResultData;
    private DatabaseReference mFirebaseDatabaseReference;
    private EditText textMessage;
    private Button btnSend;
    private ImageButton btnSendMedia;
    private RecyclerView mMessageRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private GroupChatAdapter groupChatAdapter;
    private Toolbar toolbar;
    private TextView txtName;
    private ImageView imgLogo;
    private ProgressBar progressBar;
    private ChatActivityInterface callback;
    private Dialog deleteDialog;
    private MenuItem menuInvite;
    private Dialog inviteDialog;
    private ProgressBar progressBarSmall;
    private Dialog propertiesDialog;
    private Dialog reportDialog;
    /**
     * Key of the oldest message fetched so far, which the next older page is read up to. It stays
     * null until the first page arrives and is set to "" when a query returns fewer than limit
     * children.
     */
    private String lastMessageId;
    /**
     * One more than the number of messages a full page adds: the oldest child of each full result
     * is only kept as the cursor. For example, 11 children give 10 shown messages plus one key.
     */
    private int limit = 11;
    /**
     * True while an older-page query is in flight, so that further idle events at the top do not
     * start duplicate queries.
     */
    private boolean loading = false;
    private Dialog recordingDialog;
    /**
     * The recorder and player are non-null only while they are in use, so onPause can tell from
     * these fields what to stop and release.
     */
    private MediaRecorder mediaRecorder = null;
    private Timer timer;
    private MediaPlayer mediaPlayer = null;
    private LinearLayout inputLayout;
    /**
     * Reference and listener for live updates. loadMessages sets them after the first page and
     * onPause detaches them and sets them to null.
     */
    private DatabaseReference newMessagesReference;
    private NewMessagesEventListener newMessagesEventListener;

    /**
     * Creates the fragment with no arguments bundle; the group reaches it later through the
     * presenter and setGroup.
     */
    public static GroupChatFragment newInstance() {
        return new GroupChatFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host as callback, or fails right away when the host lacks the interface, so
        // that later calls never meet a missing callback.
        if (context instanceof ChatActivityInterface) {
            callback = ((ChatActivityInterface) context);
        } else {
            throw new IllegalArgumentException(context + " should implement " +
                    ChatActivityInterface.class.getSimpleName());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both branches act only when every entry equals 0 (PackageManager.PERMISSION_GRANTED). An
        // empty grantResults, as after an interrupted request, does nothing.
        switch (requestCode) {
            case Utils.REQUEST_STORAGE:
                if (grantResults.length > 0) {
                    boolean allGranted = true;
                    for (int results : grantResults) {
                        if (results != 0) {
                            allGranted = false;
                        }
                    }
                    if (allGranted) {
                        // Resumes the download that downloadVideo could not start before storage
                        // access was granted.
                        presenter.downloadVideo();
                    }
                }
                break;

            case Utils.REQUEST_MEDIA:
                if (grantResults.length > 0) {
                    boolean allGranted = true;
                    for (int results : grantResults) {
                        if (results != 0) {
                            allGranted = false;
                        }
                    }
                    if (allGranted) {
                        // Reopens the media chooser that selectMedia could not show before the
                        // permissions were granted.
                        selectMedia();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A result from onActivityResult is delivered before onResume, so the pending result is
        // handed to the presenter here; on an ordinary resume savedRequestCode is 0 and nothing
        // happens.
        notifyPresenterOnActivityResult();
    }

    @Override
    public void onPause() {
        super.onPause();
        // if user stopped activity in while recording or playing audio close the dialog
        if (recordingDialog != null && recordingDialog.isShowing()) {
            // if user exist in middle of recording, release the object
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
        // The try block covers a pause that comes before loadMessages attached the listener, when
        // the reference is still null. After this, live updates arrive only if loadMessages
        // attaches a new listener.
        try {
            newMessagesReference.removeEventListener(newMessagesEventListener);
            newMessagesReference = null;
            newMessagesEventListener = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed intents are ignored, so the presenter only ever sees RESULT_OK data.
        if (resultCode == Activity.RESULT_OK) {
            // store this data and hand it to the presenter in onResume
            savedRequestCode = requestCode;
            savedActivityResultData = data;
        }
    }

    /**
     * Sends the stored result to the presenter method that matches the request code, then clears
     * both fields so that each result is handled once even though onResume runs often.
     */
    public void notifyPresenterOnActivityResult() {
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
        savedRequestCode = 0;
        savedActivityResultData = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        // Without this call onCreateOptionsMenu would never run, and the invite and properties
        // items would be missing.
        setHasOptionsMenu(true);

        // Initialize Firebase Database
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
        textMessage = view.findViewById(R.id.messageEditText);
        btnSend = view.findViewById(R.id.sendButton);
        progressBar = view.findViewById(R.id.progressBar);
        btnSendMedia = view.findViewById(R.id.sendMediaButton);
        mMessageRecyclerView = view.findViewById(R.id.messageRecyclerView);
        progressBarSmall = view.findViewById(R.id.progressBarSmall);
        toolbar = view.findViewById(R.id.toolbar);
        txtName = view.findViewById(R.id.txt_toolbar_title);
        imgLogo = view.findViewById(R.id.logo);
        inputLayout = view.findViewById(R.id.inputLayout);

        // The toolbar is in this layout, but the host activity installs it as its action bar,
        // which routes the home and menu items back to onOptionsItemSelected.
        callback.setActionBar(toolbar);
        // Initialize LinearLayoutManager that control the messages relative position
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setSmoothScrollbarEnabled(true);
        // Stacking from the end keeps a short list against the bottom, next to the input row,
        // where the newest messages are.
        mLinearLayoutManager.setStackFromEnd(true);
        mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);

        // Initialize the Adapter that control the view to the user
        groupChatAdapter = new GroupChatAdapter(getContext(), this);
        // The adapter gets this fragment as its callback, so its rows can reach the fragment's
        // methods.
        mMessageRecyclerView.setAdapter(groupChatAdapter);

        btnSend.setOnClickListener(this);
        btnSendMedia.setOnClickListener(this);
        mMessageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging is checked only when scrolling settles and the first visible row is index
                // 0, that is, when the user rests at the oldest loaded message.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItemIndex = mLinearLayoutManager.findFirstVisibleItemPosition();
                    // loading blocks a second query while one is in flight, because the list can
                    // settle at the top several times before the result arrives. It is reset on
                    // success and on cancel alike. Until the first page has arrived there is no
                    // cursor to page from.
                    if (firstVisibleItemIndex == 0 && !loading && lastMessageId != null) {
                        loading = true;
                        progressBarSmall.setVisibility(View.VISIBLE);
                        // endAt includes the cursor key, so the result ends with the message that
                        // was kept back as the cursor last time. With full results k1..k10 plus
                        // the old cursor c, k1 becomes the new cursor, and k2..k10 and c are
                        // added: ten messages, none of them twice.
                        mFirebaseDatabaseReference
                                .child("rooms")
                                .child(presenter.getGroupId())
                                .child("messages")
                                .orderByKey()
                                .endAt(lastMessageId)
                                .limitToLast(limit)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        progressBarSmall.setVisibility(View.GONE);
                                        Log.d("paginationSnapshot", dataSnapshot.toString());
                                        int counter = 0;
                                        boolean addAllMessages = false;

                                        // Fewer children than limit means the start of the room
                                        // has been reached. Every child is then added, including
                                        // the oldest, and the cursor is set to "".
                                        if (dataSnapshot.getChildrenCount() < limit) {
                                            addAllMessages = true;
                                            lastMessageId = "";
                                        }

                                        // Children come in ascending key order, so the first one
                                        // is the oldest message of this page.
                                        for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                                            GroupMessage message = messageSnapshot.getValue(GroupMessage.class);
                                            // unless all remaining messages were loaded,
                                            // skip the first child of the query result
                                            // because its key is used to obtain
                                            // the next pagination messages
                                            if (counter == 0 && !addAllMessages) {
                                                lastMessageId = messageSnapshot.getKey();
                                            } else {
                                                groupChatAdapter.addMessage(message);
                                            }

                                            counter++;
                                        }

                                        // Both branches pass the number of messages just added: 11
                                        // children with one kept as cursor give index 10, and 7
                                        // children, all added, give index 7.
                                        if (addAllMessages) {
                                            groupChatAdapter.notifyItemChanged(counter);
                                        } else {
                                            groupChatAdapter.notifyItemChanged(counter - 1);
                                        }

                                        loading = false;
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        // Only the flag is reset here; the small progress bar
                                        // keeps the visibility it had.
                                        loading = false;
                                    }
                                });
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_group_chat, menu);
        menuInvite = menu.findItem(R.id.invite_person);
        // The invite item is shown only when the group's creator id equals the id of the User
        // stored under the "USER" preference key.
        if (presenter.getGroup().getCreatorId().equals(SharedPrefUtil.getObject("USER", User.class, getContext()).getId())) {
            menuInvite.setVisible(true);
        } else {
            menuInvite.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three checks are independent, and the superclass call's result is always returned,
        // whichever item was handled.
        if (item.getItemId() == android.R.id.home) {
            callback.finish();
        }
        if (item.getItemId() == R.id.properties) {
            showPropertiesDialog();
        }
        if (item.getItemId() == R.id.invite_person) {
            showInviteDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setGroup(Group group) {
        // Skipped once the fragment is detached, because the presenter may deliver the group after
        // the views are gone.
        if (isAdded()) {
            txtName.setText(group.getName());
            // Registers the OkHttp loader built from BaseClient on every call, so Glide fetches
            // the avatar with that client. The image URL is the storage base URL followed by the
            // group's avatar path.
            Glide.get(imgLogo.getContext())
                    .register(GlideUrl.class, InputStream.class,
                            new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
            Glide.with(imgLogo.getContext())
                    .load(BaseClient.getStorageUrl() + group.getAvatarUrl())
                    .placeholder(R.drawable.avatar_group_small)
                    .dontAnimate()
                    .bitmapTransform(new CropCircleTransformation(Glide.get(imgLogo.getContext()).getBitmapPool()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgLogo);
            // The catch covers a null group type or a missing signed-in user; in both cases the
            // input row stays visible.
            try {

                // In a public_read_only group only the creator keeps the input row. Here the
                // creator is compared with the Firebase Auth uid, whereas the invite menu compares
                // with the stored USER id.
                if (group.getType().equals("public_read_only")
                        && !group.getCreatorId().equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                    inputLayout.setVisibility(View.GONE);
                }
            } catch (NullPointerException e) {

            }


        }
    }

    @Override
    public void showUser(User user) {
        // Records the avatar URL under the user's id in the adapter.
        groupChatAdapter.addAvatar(user.getId(), user.getAvatarUrl());
    }

    @Override
    public void loadMessages(String groupId) {

        // The first page is read once. Only when it has arrived is the live listener attached, and
        // the cursor set here is what the scroll listener pages from.
        final DatabaseReference messagesReference = mFirebaseDatabaseReference
                .child("rooms")
                .child(groupId)
                .child("messages");

        messagesReference.limitToLast(limit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Hides the main progress bar on success only; after onCancelled it stays as it
                // was.
                progressBar.setVisibility(View.GONE);
                int counter = 0;
                boolean addAllMessages = false;

                // A room with fewer than limit messages is loaded whole, and the "" cursor records
                // that no key was kept back.
                if (dataSnapshot.getChildrenCount() < limit) {
                    addAllMessages = true;
                    lastMessageId = "";
                }

                for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                    GroupMessage message = messageSnapshot.getValue(GroupMessage.class);

                    // Same rule as in paging: with 11 children the oldest only becomes
                    // lastMessageId and the other 10 are shown.
                    if (counter == 0 && !addAllMessages) {
                        lastMessageId = messageSnapshot.getKey();
                    } else {
                        groupChatAdapter.addWithCheckAndScroll(message);
                    }
                    counter++;
                }

                // start listenning new childs from firebase
                newMessagesEventListener = new NewMessagesEventListener();
                // newMessagesReference is the same than messagesReference but
                // newMessagesReference is used to can drop
                // the Listener without delete messagesReference the reference
                newMessagesReference = mFirebaseDatabaseReference
                        .child("rooms")
                        .child(groupId)
                        .child("messages");

                // The live listener watches the newest 10 keys. A value listener receives the
                // whole set each time it fires, both when attached and on every change, so every
                // firing passes all of those messages to addWithCheckAndScroll again, including
                // those the first page already added.
                newMessagesReference
                        .orderByKey()
                        .limitToLast(10)
                        .addValueEventListener(newMessagesEventListener);
            }

            // On a cancelled first read nothing changes: the progress bar stays and no live
            // listener is attached.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void startCameraIntent(File currentMediaImage) {
        // The presenter chooses the output file. The capture comes back through onActivityResult
        // under REQUEST_CAMERA and reaches the presenter in onResume.
        Intent cameraIntent = IntentHelper.cameraIntent(getContext(), currentMediaImage);
        IntentHelper.safeStartActivityForResult(this, cameraIntent, REQUEST_CAMERA);
    }

    @Override
    public void startImageSelectionIntent() {
        // The chosen item comes back under SELECT_FILE and is passed to
        // presenter.onSelectFromGalleryResult on the next resume.
        IntentHelper.safeStartActivityForResult(this, IntentHelper.galleryIntent(getContext()), SELECT_FILE);
    }

    @Override
    public void loadUser(String userId) {
        // Passes the adapter's request for a message author on to the presenter.
        presenter.loadUser(userId);
    }

    @Override
    public void showPopup(boolean myMessage, final GroupMessage message, View v) {
        // The popup is anchored to the row view v that was pressed.
        PopupMenu popupMenu = new PopupMenu(getContext(), v);

        // Only text can be copied, and own messages cannot be reported. The clip's label and content are both the message text.
        if (myMessage && message.getTypeId() == GroupMessage.TEXT) {
            // own text message: copy only
            getActivity().getMenuInflater().inflate(R.menu.menu_popup_copy_text, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_copy_text:
                            ClipboardManager clipboard = (ClipboardManager)
                                    getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(message.getText(), message.getText());
                            clipboard.setPrimaryClip(clip);
                            break;
                    }
                    // Returning false does not mark the click as consumed by this listener.
                    return false;
                }
            });
        } else if (message.getTypeId() == GroupMessage.TEXT) {
            // someone else's text message: copy or report
            getActivity().getMenuInflater().inflate(R.menu.menu_popup_report_copy, popupMenu.getMenu());
            // Someone else's text message gets both copy and report, with the same clipboard
            // handling as the branch above.
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_copy_text:
                            ClipboardManager clipboard = (ClipboardManager)
                                    getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(message.getText(), message.getText());
                            clipboard.setPrimaryClip(clip);
                            break;
                        case R.id.menu_report:
                            showReportDialog(message);
                            break;
                    }
                    return false;
                }
            });
        } else {
            // not a text message: report only
            getActivity().getMenuInflater().inflate(R.menu.menu_popup_report, popupMenu.getMenu());
            // Every message whose type is not TEXT ends up here, whatever myMessage says, so it
            // gets only the report item.
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_report:
                            showReportDialog(message);
                            break;
                    }
                    return false;
                }
            });
        }
        // The popup is shown only after one of the three menus and its listener has been set.
        popupMenu.show();
    }

    /**
     * Builds a confirmation dialog that shows what is reported and who sent it; nothing is sent
     * unless Yes is pressed.
     */
    private void showReportDialog(final GroupMessage message) {
        reportDialog = new Dialog(getContext());
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reportDialog.setContentView(R.layout.dialog_report_message);

        TextView txtReportedMessage = reportDialog.findViewById(R.id.txt_reported_message);
        TextView txtReportedUser = reportDialog.findViewById(R.id.txt_reported_user);
        Button btnNo = reportDialog.findViewById(R.id.btn_no);
        Button btnYes = reportDialog.findViewById(R.id.btn_yes);

        // A message with a non-empty media id is shown by the localized media label instead of its
        // text.
        if (message.getMediaId() != null && !message.getMediaId().isEmpty()) {
            txtReportedMessage.setText(getString(R.string.media));
        } else {
            txtReportedMessage.setText(message.getText());
        }

        // The sender is shown as "#" followed by the message's name.
        txtReportedUser.setText("#" + message.getName());

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report is handed to the presenter before the dialog closes; the No button
                // only closes it.
                presenter.reportMessage(message);
                reportDialog.dismiss();
            }
        });
        reportDialog.show();
    }

    @Override
    public void showAudioRecordDialog2(File currentMediaAudio) {
        // Uses the recorder dialog from DialogUtils, which asks the presenter to upload an AUDIO
        // message through its callback.
        DialogUtils.openAudioRecord(getContext(), currentMediaAudio, new DialogUtils.AudioRecordDialogInterface() {
            @Override
            public void uploadFile() {
                presenter.uploadFile(GroupMessage.AUDIO);
            }
        });
    }

    @Override
    public void showAudioRecordDialog(final File currentMediaAudio) {
        // Three-state dialog driven by one button. While idle a tap records, while recording a tap
        // stops and switches to player mode, and in player mode taps start and stop playback of
        // currentMediaAudio. OK uploads the take.
        recordingDialog = new Dialog(getContext());
        recordingDialog.setContentView(R.layout.dialog_recording);

        // isPlayerMode is not reset here; the dismiss listener of the previous dialog sets it back
        // to false, so every dialog starts in recording mode.
        isPlaying = false;
        isRecording = false;

        final ImageButton btnRecordStopPlay = recordingDialog.findViewById(R.id.btn_record_stop_play);
        final Button btnOk = recordingDialog.findViewById(R.id.btn_send);
        final TextView txtCounter = recordingDialog.findViewById(R.id.tv_player_counter);

        btnRecordStopPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The branch is chosen first by mode and then by whether playback or recording is
                // running.
                if (isPlayerMode) {
                    // Playback mode
                    if (isPlaying) {
                        // Currently playing, stop player
                        isPlaying = false;

                        // The counter is reset to zero over the total length before release,
                        // because the duration cannot be read afterwards.
                        btnRecordStopPlay.setBackground(getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                        txtCounter.setText(Utils.getStringFromMilis(0) + "/" + Utils.getStringFromMilis(mediaPlayer.getDuration()));
                        // if user exist in middle of playing, release the object
                        mediaPlayer.release();
                        mediaPlayer = null;
                    } else {
                        // Currently paused, play audio
                        isPlaying = true;

                        btnRecordStopPlay.setBackground(getResources().getDrawable(R.drawable.ic_stop_black_24dp));

                        // Each play creates a new player on the recorded file; stopping releases
                        // it, so nothing is reused between plays.
                        mediaPlayer = new MediaPlayer();
                        try {
                            mediaPlayer.setDataSource(currentMediaAudio.getPath());
                            mediaPlayer.prepare();
                            mediaPlayer.start();

                            // Natural completion resets the button and counter the same way a
                            // manual stop does, and it releases the player held in the field.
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

                            // Starts at once and repeats every second on the Timer's own thread,
                            // so the update is moved to the UI thread. The task cancels its timer
                            // once the player is null or has stopped, so every play needs a new
                            // Timer.
                            timer = new Timer();
                            timer.scheduleAtFixedRate(new TimerTask() {
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {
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
                    // Recording Mode
                    if (isRecording) {
                        // Currently Recording, stop recording
                        recordingDialog.setCanceledOnTouchOutside(true);
                        // Stopping re-enables dismiss on outside touch and switches to player
                        // mode, so the next tap on the button plays the take.
                        isRecording = false;
                        isPlayerMode = true;

                        btnRecordStopPlay.setBackground(getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));

                        // The counter timer is cancelled first so that the counter freezes at the
                        // recorded length.
                        timer.cancel();
                        // MediaRecorder.stop throws a RuntimeException when no data was recorded,
                        // for example right after start; it is logged and the recorder is released
                        // anyway.
                        try {
                            mediaRecorder.stop();
                        } catch (RuntimeException e) {
                            Log.e(getClass().getName(), "stop() failed");
                        }
                        mediaRecorder.release();
                        mediaRecorder = null;

                        txtCounter.setTextColor(Color.parseColor("#000000"));
                        // The total length is read back from the counter text, not from the file,
                        // so it is the whole seconds counted by the recording timer.
                        txtCounter.setText(Utils.getStringFromMilis(0) + "/" + Utils.getStringFromMilis(Utils.getMilisFromMinAndSecs(txtCounter.getText().toString())));
                    } else {
                        // Currently idle, start recording
                        recordingDialog.setCanceledOnTouchOutside(false);
                        // Outside taps cannot dismiss the dialog while a take is being recorded;
                        // onPause stops and releases the recorder when the screen is left.
                        isRecording = true;
                        btnRecordStopPlay.setBackground(getResources().getDrawable(R.drawable.ic_stop_red));

                        // MediaRecorder needs this order: source, then output format, then encoder
                        // and output file, then prepare and start.
                        mediaRecorder = new MediaRecorder();
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mediaRecorder.setOutputFile(currentMediaAudio.getPath());

                        // If prepare fails, the recorder is released, the flags and touch setting
                        // are restored, and the method returns before start or any timer.
                        try {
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

                        // The counter turns red and starts at 00:00 while recording; it is set
                        // back to black when recording stops.
                        txtCounter.setTextColor(Color.parseColor("#cf0000"));
                        txtCounter.setText("00:00");

                        // The first tick comes after one second. Each tick parses the counter's
                        // own text, adds 1000 ms and writes it back, so the counter shows elapsed
                        // ticks, not the recorder's position. Once mediaRecorder is null the task
                        // cancels its timer.
                        timer = new Timer();
                        timer.scheduleAtFixedRate(new TimerTask() {
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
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

        // OK does nothing while recording. It uploads only after a take has been stopped (player
        // mode), and otherwise just closes the dialog.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRecording) {
                    if (isPlayerMode) {
                        presenter.uploadFile(GroupMessage.AUDIO);
                    }
                    recordingDialog.dismiss();
                }
            }
        });

        // Runs on every dismissal, whether OK, back, an outside tap or onPause, so the next dialog
        // starts in recording mode.
        recordingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isPlaying = false;
                isRecording = false;
                isPlayerMode = false;
            }
        });

        recordingDialog.show();
    }

    @Override
    public void showVideoRecordIntent(File currentMediaVideo) {
        // The recorded video comes back under RECORD_VIDEO and reaches
        // presenter.onCaptureVideoResult on the next resume.
        IntentHelper.safeStartActivityForResult(this, IntentHelper.videoIntent(currentMediaVideo), RECORD_VIDEO);
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void loadUserShowProfile(String userId) {
        presenter.loadUserShowProfile(userId);
    }

    @Override
    public void clearInputField() {
        textMessage.setText("");
    }

    @Override
    public void startVideoPlayer(Uri uri) {
        callback.startVideoPlayer(uri);
    }

    @Override
    public void smoothScrollToPosition() {
        // Scrolls to the last adapter position (item count minus one), the newest message.
        mLinearLayoutManager.smoothScrollToPosition(
                mMessageRecyclerView, null, mMessageRecyclerView.getAdapter().getItemCount() - 1);
    }

    @Override
    public void downloadVideo(String id) {
        // The media id is stored before the permission check, so downloadVideo finds it set
        // whether it runs right here or later from onRequestPermissionsResult.
        presenter.setMediaId(id);

        // If this returns false, the download waits for the REQUEST_STORAGE branch of
        // onRequestPermissionsResult.
        boolean result = Utils.checkStoragePersmission(this, getContext());
        if (result) {
            presenter.downloadVideo();
        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves the send and media buttons wired in onCreateView, and the delete icon
        // that checkAdmin wires for the group's admin.
        switch (v.getId()) {
            case R.id.img_delete:
                showDeleteDialog();
                break;
            case R.id.sendButton:
                // Text that is empty after trimming is not sent; otherwise the untrimmed text goes
                // to the presenter.
                if (!textMessage.getText().toString().trim().isEmpty()) {
                    presenter.sendTextMessage(textMessage.getText().toString());
                }
                break;
            case R.id.sendMediaButton:
                selectMedia();
                break;
        }
    }

    private void showDeleteDialog() {
        // The Yes button calls presenter.deleteGroup without closing this dialog; only No closes
        // it.
        deleteDialog = new Dialog(getContext());
        deleteDialog.setContentView(R.layout.dialog_delete_group);
        Button btnYes = deleteDialog.findViewById(R.id.btn_yes);
        Button btnNo = deleteDialog.findViewById(R.id.btn_no);
        TextView txtDeleteText = deleteDialog.findViewById(R.id.txt_text);
        // The prompt is the localized remove text followed by the group name in quotes and " ?".
        txtDeleteText.setText(getString(R.string.remove_group_text) + " \"" + presenter.getGroup().getName() + "\" ?");

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.deleteGroup();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        deleteDialog.show();
    }

    private void selectMedia() {
        // If checkPermission returns false, no chooser opens here; the REQUEST_MEDIA branch of
        // onRequestPermissionsResult calls this method again once access is granted.
        boolean result = Utils.checkPermission(this, getContext());
        if (result) {

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    getContext(),
                    android.R.layout.simple_list_item_1) {
                // Forces black item text so that the list is readable whatever text color the
                // dialog theme uses.
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    textView.setTextColor(Color.BLACK);
                    return view;
                }
            };

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());

            // The order of these four adds defines the indexes 0 to 3 that the click switch below
            // expects; both must change together.
            arrayAdapter.add(getResources().getString(R.string.select_image_camera));
            arrayAdapter.add(getResources().getString(R.string.select_image_gallery));
            arrayAdapter.add(getResources().getString(R.string.record_audio));
            arrayAdapter.add(getResources().getString(R.string.record_video));

            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Each choice only asks the presenter; the presenter decides which intent or
                    // dialog to open through the view methods.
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
            builderSingle.show();
        }
    }

    /**
     * Builds the invite dialog: typing a name searches users, and tapping a result adds that user
     * to the group through the presenter.
     */
    private void showInviteDialog() {
        // custom dialog
        inviteDialog = new Dialog(getContext());
        inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inviteDialog.setContentView(R.layout.dialog_invite_person);

        EditText txtNick = inviteDialog.findViewById(R.id.txt_name);
        ListView lstUsers = inviteDialog.findViewById(R.id.lst_users);
        ProgressBar progressBar = inviteDialog.findViewById(R.id.progressBar);

        // Shared list of search results: the text watcher passes it to presenter.findUser, and
        // item clicks index into it by position.
        final List<User> users = new ArrayList<>();

        final SearchUsersListAdapter adapter = new SearchUsersListAdapter(
                getContext(),
                getActivity(),
                new SearchUsersListAdapter.SearchUsersAdapterInterface() {
                    // Avatar taps in the invite list do nothing.
                    @Override
                    public void onAvatarClick(User user) {

                    }
                });
        lstUsers.setAdapter(adapter);

        // Each watcher gets the dialog's own field, list, adapter and progress bar, so a new
        // dialog never reuses the state of an earlier one.
        txtNick.addTextChangedListener(new GroupChatFragment.mTextWatcher(txtNick, users, adapter, progressBar));

        lstUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                // The click position is used directly as an index into users, so the rows have to
                // follow the order of that list.
                User selectedUser = users.get(position);
                presenter.addUserToGroup(selectedUser);
            }
        });

        inviteDialog.show();
    }

    private void showPropertiesDialog() {
        // Only the static parts are filled here; admin, member counts, message count and reports
        // are filled later by presenter callbacks, which check that this dialog is still showing.
        if (isAdded()) {

            propertiesDialog = new Dialog(getContext());
            propertiesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            propertiesDialog.setContentView(R.layout.dialog_group_properties);

            ImageView imgGroupAvatar = propertiesDialog.findViewById(R.id.img_group_avatar);
            ImageView imgCategory = propertiesDialog.findViewById(R.id.img_category);
            ImageView imgAdminAvatar = propertiesDialog.findViewById(R.id.img_admin_avatar);
            ImageView imgDeleteGroup = propertiesDialog.findViewById(R.id.img_delete);
            TextView txtGroupName = propertiesDialog.findViewById(R.id.txt_group_name);
            TextView txtGroupCategory = propertiesDialog.findViewById(R.id.txt_category);
            TextView txtLocation = propertiesDialog.findViewById(R.id.txt_location);
            TextView txtAdminName = propertiesDialog.findViewById(R.id.txt_admin_name);
            TextView txtInvitedUsers = propertiesDialog.findViewById(R.id.txt_users);
            TextView txtPublicUsers = propertiesDialog.findViewById(R.id.txt_public_users);
            TextView txtReports = propertiesDialog.findViewById(R.id.txt_reports_count);
            TextView txtBlockedUsers = propertiesDialog.findViewById(R.id.txt_blocked_users);
            TextView txtMessagesCount = propertiesDialog.findViewById(R.id.txt_message_count);
            RelativeLayout layoutInvitedUsers = propertiesDialog.findViewById(R.id.layout_invited_users);
            RelativeLayout layoutPublicUsers = propertiesDialog.findViewById(R.id.layout_public_users);
            RelativeLayout layoutReports = propertiesDialog.findViewById(R.id.layout_reports);
            RelativeLayout layoutBlockedUsers = propertiesDialog.findViewById(R.id.layout_blocked_users);

            // The same Group object is captured by the member-list click handlers below.
            final Group group = presenter.getGroup();

            txtGroupName.setText(group.getName());
            txtLocation.setText(group.getDisplayLocation());

            Glide.get(imgGroupAvatar.getContext())
                    .register(GlideUrl.class, InputStream.class,
                            new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
            Glide.with(imgGroupAvatar.getContext())
                    .load(BaseClient.getStorageUrl() + group.getAvatarUrl())
                    .placeholder(R.drawable.avatar_group)
                    .dontAnimate()
                    .bitmapTransform(new CenterCrop(imgGroupAvatar.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgGroupAvatar);

            Utils.setCategory(txtGroupCategory, imgCategory, group.getCategoryId());

            // checkAdmin takes the same set of views as loadAdmin; the admin-only rows stay as the
            // layout has them until showReportsAndblockedUsers makes them visible.
            presenter.loadAdmin(imgAdminAvatar, group.getCreatorId(), txtAdminName, imgDeleteGroup, txtReports, txtBlockedUsers, layoutReports, layoutBlockedUsers);
            presenter.loadMessagesCount(txtMessagesCount);
            // A private group counts invited members and hides the public row; every other type
            // counts public members and hides the invited row. Both rows open the same member
            // list.
            if (group.getType().equals("private")) {
                presenter.loadUsersCount(group.getId(), txtInvitedUsers);
                layoutInvitedUsers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the properties dialog first, so it is not left open over the
                        // member list.
                        if (propertiesDialog != null && propertiesDialog.isShowing()) {
                            propertiesDialog.dismiss();
                        }
                        callback.openGroupMembers(group);
                    }
                });
                layoutPublicUsers.setVisibility(View.GONE);
            } else {
                presenter.loadUsersCount(group.getId(), txtPublicUsers);
                layoutPublicUsers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (propertiesDialog != null && propertiesDialog.isShowing()) {
                            propertiesDialog.dismiss();
                        }
                        callback.openGroupMembers(group);
                    }
                });
                layoutInvitedUsers.setVisibility(View.GONE);
            }

            propertiesDialog.show();
        }
    }

    @Override
    public void checkAdmin(final User admin, final ImageView imgAdminAvatar, TextView txtAdminName, final ImageView imgDeleteGroup, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutReports, RelativeLayout layoutBlockedUsers) {
        // The catch swallows any failure, such as propertiesDialog still being null, so a late
        // callback cannot crash the screen.
        try {
            // A null admin or a dialog that is no longer showing drops the callback.
            if (admin != null && isAdded() && propertiesDialog.isShowing()) {
                Glide.get(imgAdminAvatar.getContext())
                        .register(GlideUrl.class, InputStream.class,
                                new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
                Glide.with(imgAdminAvatar.getContext())
                        .load(BaseClient.getStorageUrl() + admin.getAvatarUrl())
                        .placeholder(R.drawable.avatar_user_small)
                        .dontAnimate()
                        .bitmapTransform(new CropCircleTransformation(Glide.get(imgAdminAvatar.getContext()).getBitmapPool()))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imgAdminAvatar);

                txtAdminName.setText(admin.getNickname());
                // Only the group's admin gets the delete icon, wired to this fragment's onClick
                // through the img_delete case, and the reports and blocked-users counts.
                if (admin.getId().equals(SharedPrefUtil.getObject("USER", User.class, getContext()).getId())) {
                    imgDeleteGroup.setVisibility(View.VISIBLE);
                    imgDeleteGroup.setOnClickListener(this);

                    presenter.loadReportsAndBlockedUsers(txtReports, txtBlockedUsers, layoutBlockedUsers, layoutReports);
                } else {
                    imgDeleteGroup.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void showUserAdded(User selectedUser) {
        // Confirms the added user with their nickname followed by the localized "added" string.
        Toast.makeText(getContext(), selectedUser.getNickname() + " " + getString(R.string.added), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void addUser(List<User> users, List<User> originalUsers, SearchUsersListAdapter adapter, ProgressBar progressBar) {
        // Results are dropped once the invite dialog is closed. originalUsers is cleared and
        // refilled in place, so any code holding that list sees the new results.
        if (inviteDialog.isShowing()) {
            originalUsers.clear();
            originalUsers.addAll(users);
            adapter.notifyDataSetChanged();
            adapter.updateUsers(users);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMessageReported() {
        Toast.makeText(getContext(), R.string.message_reported, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showReportsAndblockedUsers(ReportsAndBlockedUsers reportsAndBlockedUsers, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutBlockedUsers, RelativeLayout layoutReports) {
        // The counts are the sizes of the two lists. An empty list gets the bkg_request_none
        // background, a non-empty one bkg_requests.
        if (isAdded() && propertiesDialog.isShowing()) {

            layoutReports.setVisibility(View.VISIBLE);
            txtReports.setText(String.valueOf(reportsAndBlockedUsers.getReports().size()));
            if (reportsAndBlockedUsers.getReports().isEmpty()) {
                txtReports.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bkg_request_none));
            } else {
                txtReports.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bkg_requests));
            }
            layoutReports.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the properties dialog before the host opens the reports screen for
                    // the current group.
                    propertiesDialog.dismiss();
                    callback.openReports(presenter.getGroup());
                }
            });

            layoutBlockedUsers.setVisibility(View.VISIBLE);
            txtBlockedUsers.setText(String.valueOf(reportsAndBlockedUsers.getBlockedUsers().size()));
            if (reportsAndBlockedUsers.getBlockedUsers().isEmpty()) {
                txtBlockedUsers.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bkg_request_none));
            } else {
                txtBlockedUsers.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bkg_requests));
            }
            layoutBlockedUsers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    propertiesDialog.dismiss();
                    callback.openBlockedUsers(presenter.getGroup());
                }
            });
        }
    }

    @Override
    public void showUserCounts(TextView txtUsersCount, Long numberOfUsers) {
        // The null check covers a callback that arrives before the properties dialog has ever been
        // created.
        if (isAdded() && propertiesDialog != null && propertiesDialog.isShowing()) {
            txtUsersCount.setText(Long.toString(numberOfUsers));
        }
    }

    @Override
    public void finish() {
        // Asks the host activity to finish.
        callback.finish();
    }

    @Override
    public void showUserProfile(User user) {
        if (isAdded()) {
            // A new Dialog is created for each profile shown.
            DialogUtils.showProfileWithoutStartButton(user, new Dialog(getContext()), getContext());
        }
    }

    @Override
    public void showVideoDownloadError() {
        Toast.makeText(getContext(), R.string.error_occurred_during_downloading_video, Toast.LENGTH_SHORT).show();
    }

    /**
     * Search watcher for the invite dialog; it holds the views and list of the dialog that created
     * it.
     */
    private class mTextWatcher implements TextWatcher {
        private EditText selectedEditText;
        private List<User> users;
        private SearchUsersListAdapter adapter;
        private ProgressBar progressBar;

        public mTextWatcher(EditText editText, List<User> users, SearchUsersListAdapter adapter, ProgressBar progressBar) {
            this.selectedEditText = editText;
            this.users = users;
            this.adapter = adapter;
            this.progressBar = progressBar;
        }

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            switch (this.selectedEditText.getId()) {
                case R.id.txt_name:
                    // Searching starts at three characters: "ab" clears the results, "abc" shows
                    // the progress bar and calls findUser, and every further keystroke starts
                    // another search.
                    if (s.length() > 2) {
                        progressBar.setVisibility(View.VISIBLE);
                        presenter.findUser(s.toString(), users, adapter, progressBar);
                    } else {
                        // The list is cleared and the adapter updated only when there is something
                        // to remove.
                        if (!users.isEmpty()) {
                            users.clear();
                            adapter.updateUsers(users);
                        }
                    }
                    break;
            }
        }
    }

    // Listener for new messages
    private class NewMessagesEventListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Each firing carries the whole set of up to 10 newest children in key order, and each
            // one is passed to addWithCheckAndScroll, repeats included.
            for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                GroupMessage message = messageSnapshot.getValue(GroupMessage.class);
                groupChatAdapter.addWithCheckAndScroll(message);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }

    @Override
    public void showError() {
        // Shows the general error message.
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }

    /**
     * Taking the adapter away recycles every row, which stops an audio row that is still playing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMessageRecyclerView.setAdapter(null);
    }
}
