/*
 * Presenter for a one-to-one chat screen. It works out the friend's id from the chat id and loads
 * the friend's profile until it succeeds. It sends text and media through PrivateChatOperations
 * and shows the view's progress bar for each request. Media capture takes two steps: cameraIntent,
 * audioRequest or videoIntent first creates a temp file and stores it in a field, and a later
 * result callback or uploadFile reads that field. Video playback needs setMediaId before
 * downloadVideo, which streams the file into the public Downloads directory on the io scheduler
 * and passes it to the view on the ui scheduler.
 */
package com.drarodor.chapp.gui.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.commonsware.cwac.document.DocumentFileCompat;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.FileUtils;
import com.drarodor.chapp.Utils.ImageUtils;
import com.drarodor.chapp.Utils.SchedulerProvider;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.retrofit.chapp.operations.PrivateChatOperations;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;
import com.drarodor.chapp.retrofit.chapp.operations.StorageOperations;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import okhttp3.ResponseBody;

public class PrivateChatPresenter implements ChatContracts.PrivateChatPresenter {
    private final ProfileOperations profileOperations;
    private final String friendName;
    private final String friendAvatar;
    private final String chatId;
    private final PrivateChatOperations privateChatOperations;
    private final StorageOperations storageOperations;
    private ChatContracts.PrivateChatView view;
    /**
     * Each of these three holds the temp file from the latest matching request. It stays null
     * until a request creates a file, and every new request overwrites it.
     */
    private File currentMediaImage;
    private File currentMediaAudio;
    private File currentMediaVideo;
    private final String friendId;
    /**
     * Cached profile, null until getUserById emits; subscribe shows it directly instead of
     * fetching again.
     */
    private User friend;
    private final String myId;
    private File downloadedFile;
    /**
     * Set by setMediaId and read once at the start of downloadVideo.
     */
    private String videoMediaId;

    public PrivateChatPresenter(ChatContracts.PrivateChatView view,
                                String friendName,
                                String friendAvatar,
                                String chatId,
                                String myId) {
        this.view = view;
        this.friendName = friendName;
        this.friendAvatar = friendAvatar;
        this.chatId = chatId;
        privateChatOperations = new PrivateChatOperations();
        storageOperations = new StorageOperations();
        profileOperations = new ProfileOperations();

        // the chat id is made of both user ids joined by "-"
        final String[] idSplitted = chatId.split("-");
        // For example, chatId "a-b" with myId "a" gives friendId "b", and any other myId gives
        // "a". Only the first two parts of the split are read.
        if (idSplitted[0].equals(myId)){
            friendId = idSplitted[1];
        } else {
            friendId = idSplitted[0];
        }

        this.myId = myId;

        // Runs after every field is assigned, so any getter the view calls from here returns set
        // values.
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        // Profile fetch errors are ignored, so friend stays null and the next subscribe tries
        // again.
        if (friend == null){
            tryToLoadAvatar(friendId);
        } else {
            view.showFriend(friend, friendName);
        }
        // Messages and the last-seen and typing listeners start on every subscribe, whether or not
        // the profile has loaded.
        view.loadMessages(chatId);
        view.startLastSeenListener();
        view.startTypingListener();
    }

    private void tryToLoadAvatar(String friendId) {
        // A null or empty id skips the lookup and leaves friend null.
        if (friendId != null && !friendId.isEmpty()){
            profileOperations.getUserById(friendId).subscribeWith(new DisposableObserver<User>() {
                @Override
                public void onNext(User value) {
                    friend = value;
                    view.showFriend(friend, friendName);
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    @Override
    public void unsubscribe() {

    }

    @Override
    public void sendTextMessage(String message) {
        view.showProgressBar();
        // The sender is the User object stored in shared preferences under "USER".
        User user = SharedPrefUtil.getObject("USER", User.class, view.getContext());
        privateChatOperations.sendMessage(message, chatId, user).subscribeWith(new DisposableObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody value) {
                view.hideProgressBar();
                view.clearInputText();
            }

            @Override
            public void onError(Throwable e) {
                // On failure the input is not cleared, so the typed text stays in place.
                view.hideProgressBar();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public String getChatId() {
        return chatId;
    }

    @Override
    public void cameraIntent(Context context) {
        File image = FileUtils.createTempImageFile(context);
        // If no temp file could be created, no camera is started and currentMediaImage keeps its
        // earlier value.
        if (image != null){
            currentMediaImage = image;
            view.startCameraIntent(currentMediaImage);
        }
    }

    @Override
    public void galleryIntent() {
        view.startImageSelectionIntent();
    }

    @Override
    public void audioRequest(Context context) {
        File audio = FileUtils.createTempAudioFile(context);
        // As with the camera, a failed temp file leaves currentMediaAudio unchanged and shows no
        // dialog.
        if (audio != null){
            currentMediaAudio = audio;
            view.showAudioRecordDialog2(currentMediaAudio);
        }
    }

    @Override
    public void videoIntent(Context context) {
        File video = FileUtils.createTempVideoFile(context);
        // A failed temp file leaves currentMediaVideo unchanged and starts no recorder.
        if (video != null){
            currentMediaVideo = video;
            view.showVideoRecordIntent(currentMediaVideo);
        }
    }

    @Override
    public void uploadFile(int fileType) {
        view.showProgressBar();

        File file = null;
        // Picks the temp file stored by the matching request; for example, VIDEO after videoIntent
        // sends currentMediaVideo. An unmatched type, or a type whose request never ran, leaves
        // file null.
        switch (fileType){
            case GroupMessage.AUDIO:
                file = currentMediaAudio;
                break;
            case GroupMessage.VIDEO:
                file = currentMediaVideo;
                break;
            case GroupMessage.IMAGE:
                file = currentMediaImage;
                break;
        }
        if (file != null){
            User user = SharedPrefUtil.getObject("USER", User.class, view.getContext());
            privateChatOperations.sendFile(file, chatId, user, fileType).subscribeWith(new DisposableObserver<ResponseBody>() {
                @Override
                public void onNext(ResponseBody value) {
                    view.hideProgressBar();
                }

                @Override
                public void onError(Throwable e) {
                    view.hideProgressBar();
                    view.showError();
                }

                @Override
                public void onComplete() {

                }
            });
        } else {
            // Nothing is sent in that case; the progress bar is only hidden.
            view.hideProgressBar();
        }

    }

    @Override
    public void onCaptureImageResult(Intent savedActivityResultData) {
        // The result Intent is not read: the camera wrote into the file that cameraIntent stored,
        // so that request must come first.
        uploadImage(Uri.fromFile(currentMediaImage));
    }

    @Override
    public void onSelectFromGalleryResult(Intent savedActivityResultData) {
        // The picked image's Uri comes from the result Intent's data.
        final Uri imageUri = savedActivityResultData.getData();
        uploadImage(imageUri);
    }

    private void uploadImage(final Uri mediaUri){
        // show progress dialog
        view.showProgressBar();

        // A fresh id for each upload is passed to createCopyIfNeeded.
        final UUID fileId = UUID.randomUUID();
        DocumentFileCompat document = DocumentFileCompat.fromSingleUri(view.getContext(), mediaUri);
        // The pipeline wraps the Uri as a document, copies it if needed, rescales it if it is an
        // image, then sends it. A failure at any stage reaches onError.
        Observable.just(document).flatMap(r -> FileUtils.createCopyIfNeeded(view.getContext(), r, true, fileId))
                .flatMap(r -> ImageUtils.rescaleIfImage(view.getContext(), r, false))
                .flatMap(r ->{
                    final User user = SharedPrefUtil.getObject("USER", User.class, view.getContext());
                    return privateChatOperations.sendFile(r, chatId, user, 3);
                }).subscribeWith(new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody value) {
                        view.hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideProgressBar();
                        view.showError();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    @Override
    public void onCaptureVideoResult(Intent savedActivityResultData) {
        // The result Intent is ignored; the upload uses currentMediaVideo, stored earlier by
        // videoIntent.
        uploadFile(GroupMessage.VIDEO);
    }

    @Override
    public String getFriendId() {
        return friendId;
    }

    @Override
    public String getFriendName() {
        return friendName;
    }

    @Override
    public String getMyId() {
        return myId;
    }

    @Override
    public void updateMyLastSeenTimestamp() {
        // All outcomes are ignored.
        privateChatOperations.updateLastSeen(chatId).subscribeWith(new DisposableObserver<ResponseBody>() {

            @Override
            public void onNext(ResponseBody value) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void setMediaId(String mediaId) {
        videoMediaId = mediaId;
    }

    @Override
    public void downloadVideo() {
        view.showProgressBar();

        // The id is copied at the start, so a later setMediaId does not change the name this
        // download writes to.
        final String fileID = videoMediaId;

        storageOperations.downloadFile(fileID).flatMap(responseBody -> Observable.<File>create(subscriber -> {

            try {
                int count;
                byte data[] = new byte[4096];
                long total;
                long fileSize;
                InputStream input = null;
                OutputStream output = null;
                File downloadDir = Environment.
                        getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile();
                // The local file is named after the media id, directly inside Downloads.
                File file = new File(downloadDir, fileID);
                String downloadDirPath = downloadDir.getCanonicalPath();
                // A trailing separator is added so the prefix test below is exact; without it,
                // "/x/Download" would also match a sibling path such as "/x/Downloads2/f".
                if (!downloadDirPath.endsWith(File.separator)) {
                    downloadDirPath = downloadDirPath + File.separator;
                }
                // An id that resolves outside Downloads, such as "../f", throws here and reaches
                // the outer catch, which reports onError.
                if (!file.getCanonicalPath().startsWith(downloadDirPath)) {
                    throw new IOException("Invalid media file name: " + fileID);
                }

                try {
                    total = 0;
                    // OkHttp's ResponseBody returns -1 when the length is unknown; the value is
                    // only logged.
                    fileSize = responseBody.contentLength();

                    input = responseBody.byteStream();
                    output = new FileOutputStream(file);

                    // Copies in 4096-byte chunks until read returns -1, logging the running total
                    // after each chunk.
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        total += count;
                        Log.d(this.getClass().getName(), "file download: " + total + " of " + fileSize);
                    }

                    output.flush();
                    // Flushes before emitting, so the player gets a fully written file.
                    subscriber.onNext(file);

                } catch (IOException e) {
                    subscriber.onError(e);

                } finally {
                    // Both streams are closed whether the copy succeeded or failed; an IOException
                    // from close goes to the outer catch.
                    if (input != null) {
                        input.close();
                    }

                    if (output != null) {
                        output.close();
                    }
                }
            } catch (IOException e) {
                subscriber.onError(e);
            }
        })).subscribeOn(SchedulerProvider.getInstance().io()).observeOn(SchedulerProvider.getInstance().ui()).subscribeWith(new DisposableObserver<File>() {
            @Override
            public void onNext(File file) {
                view.hideProgressBar();
                view.startVideoPlayer(Uri.fromFile(file));
            }

            @Override
            public void onError(Throwable e) {
                view.hideProgressBar();
                // Path check failures, IO errors and network errors all end here.
                view.showVideoDownloadError();
            }

            @Override
            public void onComplete() {

            }
        });
    }
}
