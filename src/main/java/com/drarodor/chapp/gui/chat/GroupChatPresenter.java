/*
 * Connects a group chat view to the profile, group and storage operation clients, turning each
 * view request into an RxJava call whose result comes back through a view callback. User lookups
 * are cached in userHashMap, so repeat requests for the same id skip the network and both lookup
 * methods share one cache. Sending media is a two-step sequence: cameraIntent, audioRequest or
 * videoIntent first create a temp file and keep it in a field, and a later result callback or
 * uploadFile sends that stored file. Video playback likewise needs setMediaId before
 * downloadVideo. Only the user lookups are added to the CompositeDisposable; the other
 * subscriptions are not kept anywhere.
 */
package com.drarodor.chapp.gui.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.document.DocumentFileCompat;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.FileUtils;
import com.drarodor.chapp.Utils.ImageUtils;
import com.drarodor.chapp.Utils.SchedulerProvider;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.adapter.SearchUsersListAdapter;
import com.drarodor.chapp.retrofit.chapp.models.GroupCountsInfoResponse;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;
import com.drarodor.chapp.retrofit.chapp.operations.GroupOperations;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;
import com.drarodor.chapp.retrofit.chapp.operations.StorageOperations;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.ResponseBody;

public class GroupChatPresenter implements ChatContracts.GroupChatPresenter {

    /**
     * Holds the subscriptions made by loadUser and loadUserShowProfile and no others.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private final Group group;
    private ChatContracts.GroupChatView view;
    private ProfileOperations profileOperations;
    private GroupOperations groupOperations;
    private StorageOperations storageOperations;
    /**
     * Cache from user id to fetched User, filled on the first successful fetch by either loadUser
     * or loadUserShowProfile; nothing removes entries, so a user fetched once is shown from memory
     * for the rest of this presenter's life.
     */
    HashMap<String, User> userHashMap;
    /**
     * Null until setMediaId is called; downloadVideo uses it as both the storage id and the saved
     * file name.
     */
    private String downloadVideoId;

    /**
     * Temp files kept between the request step and the upload step; each new request of the same
     * kind replaces the previous file, so only the latest capture can be uploaded.
     */
    private File currentMediaImage;
    private File currentMediaAudio;
    private File currentMediaVideo;

    /**
     * Registers itself with the view through setPresenter and builds its own operations clients,
     * so the view must accept setPresenter before any other call reaches it.
     */
    public GroupChatPresenter(ChatContracts.GroupChatView groupChatView, Group group) {
        this.view = groupChatView;
        this.group = group;
        profileOperations = new ProfileOperations();
        groupOperations = new GroupOperations();
        storageOperations = new StorageOperations();
        userHashMap = new HashMap<>();
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        view.setGroup(group);
        view.loadMessages(group.getId());
    }

    @Override
    public void unsubscribe() {

    }

    @Override
    public void loadUser(
        final String userId
    ) {

        if (userHashMap.containsKey(userId)) {
            view.showUser(userHashMap.get(userId));
        } else {
            disposables.add(
                profileOperations
                    .getUserById(userId)
                    .subscribeWith(
                        new DisposableObserver<User>() {
                            @Override
                            public void onNext(
                                User user
                            ) {
                                userHashMap.put(userId, user);
                                view.showUser(user);
                            }

                            @Override
                            public void onError(
                                Throwable e
                            ) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        }
                    )
            );
        }
    }



    @Override
    public String getGroupId() {
        return group.getId();
    }

    @Override
    public void sendTextMessage(
        String message
    ) {
        // The sender is the User stored under the "USER" key in shared preferences. The input
        // field is cleared only in onNext, so a failed send keeps the typed text while the
        // progress bar is still hidden.
        view.showProgressBar();

        groupOperations
            .sendMessage(
                message,
                group.getId(),
                SharedPrefUtil.getObject(
                    "USER",
                    User.class,
                    view.getContext()))
            .subscribeWith(new DisposableObserver<ResponseBody>() {

                @Override
                public void onNext(
                    ResponseBody response
                ) {
                    view.hideProgressBar();
                    view.clearInputField();
                }

                @Override
                public void onError(
                    Throwable e
                ) {
                    view.hideProgressBar();
                }

                @Override
                public void onComplete() {

                }
            });
    }

    @Override
    public void cameraIntent(Context context) {
        // The helper can return null. In that case no camera intent starts and currentMediaImage
        // keeps its earlier value.
        File file = FileUtils.createTempImageFile(context);

        if (file != null) {
            currentMediaImage = file;
            view.startCameraIntent(currentMediaImage);
        }
    }

    @Override
    public void galleryIntent() {
        view.startImageSelectionIntent();
    }

    @Override
    public void audioRequest(Context context) {
        // Same pattern as cameraIntent: the view gets the audio dialog only when a temp file was
        // created, and that file is later sent by uploadFile(GroupMessage.AUDIO).
        File file = FileUtils.createTempAudioFile(context);

        if (file != null) {
            currentMediaAudio = file;

            view.showAudioRecordDialog2(currentMediaAudio);
        }
    }

    @Override
    public void videoIntent(Context context) {
        // The video intent records into currentMediaVideo, which onCaptureVideoResult later sends
        // through uploadFile.
        File file = FileUtils.createTempVideoFile(context);

        if (file!=null) {
            currentMediaVideo = file;

            view.showVideoRecordIntent(currentMediaVideo);
        }
    }

    /**
     * Sends the temp file that the matching *Intent/audioRequest call created earlier. For
     * example, uploadFile(GroupMessage.VIDEO) sends currentMediaVideo from videoIntent.
     */
    @Override
    public void uploadFile(
        int mediaType
    ) {

        view.showProgressBar();

        File file = null;

        // Only IMAGE, AUDIO and VIDEO select a file. Any other value leaves file null, and then no
        // request is made.
        switch(mediaType) {
            case GroupMessage.IMAGE: {
                file = currentMediaImage; break;
            }

            case GroupMessage.AUDIO: {
                file = currentMediaAudio; break;
            }

            case GroupMessage.VIDEO: {
                file = currentMediaVideo; break;
            }
        }

        if (file != null) {
            // The mediaType argument is passed unchanged to sendFile with the group id and the
            // stored "USER" object. The progress bar is hidden on success, and on error showError
            // is called as well.
            groupOperations
                .sendFile(file, getGroupId(), SharedPrefUtil.getObject(
                        "USER",
                        User.class,
                        view.getContext()
                    ),
                    mediaType
                ).subscribeWith(
                    new DisposableObserver<ResponseBody>() {
                        @Override
                        public void onNext(ResponseBody responseBody) {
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
                    }
                );
        }
    }

    @Override
    public void onCaptureImageResult(Intent data) {

        uploadImage(Uri.fromFile(currentMediaImage));
    }


    /**
     * Shared by the camera path (a file Uri) and the gallery path (whatever Uri the picker
     * returned), so both go through the same copy, rescale and send steps.
     */
    private void uploadImage(
        Uri imageUri
    ) {

        view.showProgressBar();

        // A fresh id is made for every upload and handed to the copy step.
        UUID fileId = UUID.randomUUID();

        // Wrapping the Uri in DocumentFileCompat lets one code path read both file and content
        // Uris.
        DocumentFileCompat documentFile = DocumentFileCompat.fromSingleUri(view.getContext(), imageUri);

        // Each flatMap step runs only after the previous one emits. A failure anywhere ends the
        // chain in onError; both ends hide the progress bar.
        Observable.just(documentFile)
            .flatMap(new Function<DocumentFileCompat, Observable<File>>() {
                @Override
                public Observable<File> apply(
                    @NonNull DocumentFileCompat documentFile
                ) throws Exception {
                    // Returns an Observable of a local File that the later steps can read. The
                    // true flag and the per-call UUID go to the helper as they are.
                    return FileUtils.createCopyIfNeeded(view.getContext(), documentFile, true, fileId);
                }
            }).flatMap(new Function<File, Observable<File>>() {
                @Override
                public Observable<File> apply(
                    @NonNull File file
                ) throws Exception {
                    // The file passes through the image rescaling helper with the flag false
                    // before it is sent.
                    return ImageUtils.rescaleIfImage(view.getContext(), file, false);
                }
            }).flatMap(new Function<File, Observable<ResponseBody>>() {
                @Override
                public Observable<ResponseBody> apply(
                    @NonNull File file
                ) throws Exception {
                    // Unlike uploadFile, this call passes the literal media type 3 rather than a
                    // GroupMessage constant.
                    return groupOperations.sendFile(file, getGroupId(), SharedPrefUtil.getObject("USER", User.class, view.getContext()), 3);
                }
            }).subscribeWith(
                new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(
                        ResponseBody responseBody
                    ) {
                        view.hideProgressBar();
                    }

                    @Override
                    public void onError(
                        Throwable e
                    ) {
                        view.hideProgressBar();
                        view.showError();
                    }

                    @Override
                    public void onComplete() {

                    }
                }
            );
    }


    @Override
    public void onSelectFromGalleryResult(Intent savedActivityResultData) {
        // The picked image's Uri comes from the result intent's data field.
        Uri selectedImageUri = savedActivityResultData.getData();

        uploadImage(selectedImageUri);
    }

    @Override
    public void onCaptureVideoResult(Intent savedActivityResultData) {
        uploadFile(GroupMessage.VIDEO);
    }

    @Override
    public void downloadVideo() {
        view.showProgressBar();

        // The id is read once here, so a setMediaId call made while this download runs does not
        // change the name this download saves under.
        String fileID = downloadVideoId;

        // The chain is subscribed on the io scheduler, so the request and the file write run off
        // the main thread, and it is observed on the ui scheduler because the callbacks touch the
        // view.
        storageOperations
            .downloadFile(fileID)
            .flatMap(new Function<ResponseBody, ObservableSource<File>>() {
                @Override
                public ObservableSource<File> apply(
                    @NonNull final ResponseBody responseBody
                ) throws Exception {
                    return Observable
                        .create(new ObservableOnSubscribe<File>() {
                            @Override
                            public void subscribe(
                                ObservableEmitter<File> subscriber
                            ) throws Exception {
                                try {
                                    File downloadsDir = Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DOWNLOADS
                                    ).getAbsoluteFile();

                                    File newFile = new File(
                                        downloadsDir,
                                        fileID
                                    );

                                    // The id becomes a file name, so its canonical path must still
                                    // lie inside Downloads. The trailing separator stops a sibling
                                    // folder whose name merely starts with the same text from
                                    // passing. For example, with downloadsDir /sdcard/Download and
                                    // the id "../a.mp4", the canonical path is /sdcard/a.mp4,
                                    // which fails the prefix test, so an IOException goes to
                                    // onError and the view calls showVideoDownloadError.
                                    String downloadsPath = downloadsDir.getCanonicalPath() + File.separator;

                                    if (!newFile.getCanonicalPath().startsWith(downloadsPath)) {
                                        throw new IOException("Invalid file name: " + fileID);
                                    }

                                    InputStream inputStream = null;
                                    OutputStream outputStream = null;

                                    try {
                                        // The body is copied in chunks of up to 4096 bytes until
                                        // read returns -1.
                                        byte[] fileReader = new byte[4096];

                                        // OkHttp reports -1 when the length is unknown. The value
                                        // is only used in the progress log line, so that case does
                                        // no harm.
                                        long fileSize = responseBody.contentLength();
                                        long fileSizeDownloaded = 0;

                                        inputStream = responseBody.byteStream();
                                        outputStream = new FileOutputStream(newFile);

                                        while (true) {
                                            int read = inputStream.read(fileReader);

                                            if (read == -1) {
                                                break;
                                            }

                                            outputStream.write(fileReader, 0, read);

                                            fileSizeDownloaded += read;

                                            Log.d(getClass().getName(), "file download: " + fileSizeDownloaded + " of " + fileSize);
                                        }

                                        outputStream.flush();

                                        // The file is emitted only after the whole body has been
                                        // written and flushed.
                                        subscriber.onNext(newFile);

                                    } catch (IOException e) {
                                        // Read or write failures end the stream with an error. The
                                        // finally block closes whichever streams were opened, even
                                        // after an error.
                                        subscriber.onError(e);
                                    } finally {
                                        if (inputStream != null) {
                                            inputStream.close();
                                        }

                                        if (outputStream != null) {
                                            outputStream.close();
                                        }
                                    }
                                } catch (IOException e) {
                                    // Catches the path-check failure and any IOException thrown
                                    // while closing the streams.
                                    subscriber.onError(e);
                                }
                            }
                        });
                }
            })
            .subscribeOn(SchedulerProvider.getInstance().io())
            .observeOn(SchedulerProvider.getInstance().ui())
            .subscribeWith(new DisposableObserver<File>() {
                @Override
                public void onNext(File file) {
                    view.hideProgressBar();
                    view.startVideoPlayer(Uri.fromFile(file));
                }

                @Override
                public void onError(Throwable e) {
                    view.hideProgressBar();
                    view.showVideoDownloadError();
                }

                @Override
                public void onComplete() {

                }
            });
    }

    @Override
    public Group getGroup() {
        return group;
    }

    @Override
    public void loadAdmin(
        final ImageView imgAdminAvatar,
        final String creatorId,
        final TextView txtAdminName,
        final ImageView imgDeleteGroup,
        final TextView txtReports,
        final TextView txtBlockedUsers, RelativeLayout layoutReports, RelativeLayout layoutBlockedUsers
    ) {
        profileOperations.getUserById(creatorId).subscribeWith(new DisposableObserver<User>() {
            @Override
            public void onNext(User user) {
                view.checkAdmin(user,imgAdminAvatar,txtAdminName,imgDeleteGroup,txtReports,txtBlockedUsers, layoutReports, layoutBlockedUsers);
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
    public void loadReportsAndBlockedUsers(
            final TextView txtReports,
            final TextView txtBlockedUsers, final RelativeLayout layoutBlockedUsers, RelativeLayout layoutReports) {
        // zip waits for both the reports and the blocked-users results and pairs them into one
        // ReportsAndBlockedUsers. If either request fails, the empty onError means the view is not
        // updated at all.
        Observable.zip(groupOperations.getReportsForGroup(group.getId()),
                groupOperations.getBlockedUsers(group.getId()),
                new BiFunction<List<GroupMessage>, List<User>, ReportsAndBlockedUsers>() {
                    @Override
                    public ReportsAndBlockedUsers apply(@NonNull List<GroupMessage> groupMessages, @NonNull List<User> users) throws Exception {
                        return new ReportsAndBlockedUsers(groupMessages, users);
                    }
                })
                .subscribeWith(new DisposableObserver<ReportsAndBlockedUsers>() {
                    @Override
                    public void onNext(ReportsAndBlockedUsers reportsAndBlockedUsers) {
                        view.showReportsAndblockedUsers(reportsAndBlockedUsers, txtReports, txtBlockedUsers, layoutBlockedUsers, layoutReports);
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
    public void loadMessagesCount(TextView txtMessagesCount) {
    }

    @Override
    public void loadUsersCount(
        String id,
        final TextView txtUsersCount
    ) {

        groupOperations.getGroupCountsInfo(id).subscribeWith(new DisposableObserver<GroupCountsInfoResponse>() {
            @Override
            public void onNext(GroupCountsInfoResponse response) {
                // The view gets the server count minus one; for example, a numberOfUsers of 5 is
                // shown as 4.
                view.showUserCounts(txtUsersCount,response.getNumberOfUsers()-1);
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
    public void addUserToGroup(
        final User selectedUser
    ) {
        // The view is told only after the server confirms. On failure nothing is shown, and
        // selectedUser is not added.
        groupOperations
            .addUserToGroup(
                group.getId(),
                selectedUser.getId())
            .subscribeWith(new DisposableObserver<ResponseBody>() {
                @Override
                public void onNext(
                    ResponseBody responseBody
                ) {
                    view.showUserAdded(selectedUser);
                }

                @Override
                public void onError(
                    Throwable e
                ) {

                }

                @Override
                public void onComplete() {

                }
            });
    }

    @Override
    public void findUser(
        String s,
        final List<User> originalUsers,
        SearchUsersListAdapter adapter,
        ProgressBar progressBar
    ) {

        // Each call sends its own search request for the text s, and the result list is forwarded
        // with the caller's list, adapter and progress bar to view.addUser. Failed searches call
        // nothing on the view.
        profileOperations.searchUserByNameOrMail(s).subscribeWith(new DisposableObserver<List<User>>() {
            @Override
            public void onNext(List<User> users) {
                view.addUser(users,originalUsers,adapter,progressBar);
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
    public void reportMessage(
        GroupMessage message
    ) {

        // Sends the group id and the message id. The view confirms only on success.
        groupOperations.reportMessage(group.getId(), message.getId()).subscribeWith(new DisposableObserver<ResponseBody>() {
            @Override
            public void onNext(
                ResponseBody responseBody
            ) {
                view.showMessageReported();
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
    public void deleteGroup() {
        // The request removes the current user from the group rather than deleting the group, and
        // the screen is closed only after it succeeds.
        groupOperations.deleteCurrentUserFromGroup(group.getId()).subscribeWith(new DisposableObserver<ResponseBody>() {
            @Override
            public void onNext(
                ResponseBody responseBody
            ) {
                view.finish();
            }

            @Override
            public void onError(
                Throwable e
            ) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void setMediaId(
        String mediaId
    ) {

        // This id is read later by downloadVideo, both as the request id and as the saved file
        // name.
        downloadVideoId = mediaId;
    }

    @Override
    public void loadUserShowProfile(
        final String userId
    ) {

        if (userHashMap.containsKey(userId)) {
            view.showUserProfile(userHashMap.get(userId));
        } else {
            disposables.add(
                profileOperations
                    .getUserById(userId)
                    .subscribeWith(
                        new DisposableObserver<User>() {
                            @Override
                            public void onNext(
                                User user
                            ) {
                                userHashMap.put(userId, user);
                                view.showUserProfile(user);
                            }

                            @Override
                            public void onError(
                                Throwable e
                            ) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        }
                    )
            );
        }
    }

}
