/*
 * Drives the group-creation screen. It fills the view on subscribe, turns a chosen image into an
 * uploaded avatar, and saves the group through GroupOperations. Avatars follow this path:
 * galleryRequest or cameraRequest, then the view starts the intent, then the fragment passes the
 * result back, then postAvatar copies, rescales and uploads the file. readyAvatarId is recorded
 * only if the upload succeeds. Saving takes two calls: addGroup creates the group, then
 * addGroupToCurrentUser links it to the user before the chat opens. A failure at either step
 * re-enables the create action and shows an error.
 */
package com.drarodor.chapp.gui.createGroup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.commonsware.cwac.document.DocumentFileCompat;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.Utils.FileUtils;
import com.drarodor.chapp.Utils.ImageUtils;
import com.drarodor.chapp.Utils.SchedulerProvider;
import com.drarodor.chapp.retrofit.chapp.operations.GroupOperations;
import com.drarodor.chapp.retrofit.chapp.operations.StorageOperations;
import com.drarodor.chapp.retrofit.nominatim.models.ReverseSearchResponse;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.util.UUID;

import okhttp3.ResponseBody;

public class CreateGroupPresenter implements CreateGroupContracts.CreateGroupPresenter {

    /**
     * A fresh id for each upload. It names both the local copy and the uploaded file.
     */
    private UUID avatarId;
    /**
     * The file the camera writes into. It stays null until cameraRequest creates one, including in
     * a presenter built after recreation.
     */
    private File currentPhoto;
    /**
     * Collects every subscription made by this presenter.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private final CreateGroupContracts.CreateGroupView view;
    private GroupOperations groupOperations;
    private ReverseSearchResponse reverseSearchResponse;
    /**
     * Set only when an upload succeeds or when a restored group brings an avatar. The fragment
     * refuses to save while it is null or empty.
     */
    private String readyAvatarId;

    /**
     * The latest form snapshot. subscribe uses it to refill the view.
     */
    private Group group;

    public CreateGroupPresenter(CreateGroupContracts.CreateGroupView createGroupView, ReverseSearchResponse reverseSearchResponse, Group group) {
        this.view = createGroupView;
        this.groupOperations = new GroupOperations();
        this.reverseSearchResponse = reverseSearchResponse;
        this.group = group;
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        // The spinner is filled first because showGroup selects a privacy type only when the
        // spinner has items.
        view.showSpinnerValues();

        if (group != null)
            view.showGroup(group);
    }

    @Override
    public void unsubscribe() {

    }

    @Override
    public void saveGroup(Group group) {
        // The created group goes to addGroup, which uses the server's returned group and id
        // instead of the local one.
        disposables.add(groupOperations.addGroup(group)
                .subscribeWith(new DisposableObserver<Group>() {
                    @Override
                    public void onNext(Group group) {
                        addGroup(group);
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.enableCreateGroup();
                        view.showError();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    @Override
    public void galleryRequest() {
        view.startImageSelection();
    }

    @Override
    public void cameraRequest(Context context) {
        // When no temp file can be created the camera is not started, and currentPhoto keeps its
        // earlier value.
        File tempFile = FileUtils.createTempImageFile(context);

        if (tempFile != null) {
            currentPhoto = tempFile;

            view.startCameraActivity(currentPhoto);
        }
    }

    @Override
    public void onSelectFromGalleryResult(Intent data) {
        Uri uri = data.getData();
        postAvatar(uri);
    }

    @Override
    public void onCaptureImageResult(Intent data) {
        //Returned data is not used
        // instead take our photo file; a presenter made after recreation has none
        if (currentPhoto == null) {
            return;
        }
        Uri uri = Uri.fromFile(currentPhoto);
        postAvatar(uri);
    }

    @Override
    public double getLat() {
        // The latitude string is parsed as a double, so "52.5" becomes 52.5. Without a response,
        // both coordinates are 0.
        return reverseSearchResponse != null ? Double.parseDouble(reverseSearchResponse.getLat()) : 0;
    }

    @Override
    public double getLon() {
        return reverseSearchResponse != null ? Double.parseDouble(reverseSearchResponse.getLon()) : 0;
    }

    @Override
    public String getReadyAvatarId() {
        return readyAvatarId;
    }

    @Override
    public void saveReadyAvatarId(String readyAvatarId) {
        this.readyAvatarId = readyAvatarId;
    }

    @Override
    public void saveGroupLocally(Group group) {
        this.group = group;
    }

    private void addGroup(final Group group) {
        disposables.add(groupOperations.addGroupToCurrentUser(group.getId())
                .subscribeWith(new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // The chat opens only after the group is linked to the current user.
                        view.openGroupChat(group);
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.enableCreateGroup();
                        view.showError();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    private void postAvatar(Uri uri) {
        // The progress bar stays visible until the upload succeeds or fails. The fragment refuses
        // to save while it is shown.
        view.showProgressBar();

        final StorageOperations storageOperations = new StorageOperations();
        final Context context = view.getContext();

        DocumentFileCompat youtDocFile = DocumentFileCompat.fromSingleUri(context, uri);

        // A new id is made on each call, so a later successful upload replaces readyAvatarId.
        avatarId = UUID.randomUUID();

        // The copy, rescale and upload steps run on the io scheduler. Results are delivered on the
        // ui scheduler, so the view calls in the observer run on the UI thread.
        io.reactivex.disposables.Disposable disposable = Observable.just(youtDocFile)
                .flatMap(new Function<DocumentFileCompat, Observable<File>>() {
                    @Override
                    public Observable<File> apply(@NonNull DocumentFileCompat documentFileCompat) throws Exception {
                        return FileUtils.createCopyIfNeeded(context, documentFileCompat, true, avatarId);
                    }
                })
                .flatMap(new Function<File, Observable<File>>() {
                    @Override
                    public Observable<File> apply(@NonNull File file) throws Exception {
                        //Scale down if needed
                        return ImageUtils.rescaleIfImage(context, file, false);
                    }
                })
                .flatMap(new Function<File, Observable<ResponseBody>>() {
                    @Override
                    public Observable<ResponseBody> apply(@NonNull File file) throws Exception {
                        return storageOperations.uploadAvatar(file, avatarId.toString());
                    }
                })
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui())
                .subscribeWith(new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody value) {
                        view.hideProgressBar();
                        Log.d(getClass().getName(), "onNext");
                        view.showAvatar(avatarId.toString());
                        // The id is recorded only after the upload response arrives, so save
                        // validation cannot pass with an unfinished upload.
                        readyAvatarId = avatarId.toString();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure readyAvatarId is left as it was, so either an earlier avatar
                        // stays or the save is still refused.
                        view.hideProgressBar();
                        //Can't upload avatar
                        Log.d(getClass().getName(), "onError " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Log.d(getClass().getName(), "onComplete");

                    }
                });
        disposables.add(disposable);
    }
}
