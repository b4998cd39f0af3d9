/*
 * Holds the profile's User, loads it when none is given, and answers the fragment's save and
 * avatar requests. The constructor registers the presenter on the view, and subscribe then shows
 * the user. The avatar flow runs in steps. selectImage has the view open a dialog, cameraRequest
 * or galleryRequest start the activity, and the fragment forwards the result. postAvatar then
 * copies, rescales and uploads the image under a random UUID. getAvatarUrl returns that UUID from
 * then on, so the next model the fragment builds stores it.
 */
package com.drarodor.chapp.gui.main.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.commonsware.cwac.document.DocumentFileCompat;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.FileUtils;
import com.drarodor.chapp.Utils.ImageUtils;
import com.drarodor.chapp.Utils.MyDisposableObserver;
import com.drarodor.chapp.Utils.SchedulerProvider;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;
import com.drarodor.chapp.retrofit.chapp.operations.StorageOperations;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public class ProfilePresenter implements MainContracts.ProfilePresenter{
    private final MainContracts.ProfileView view;
    private CompositeDisposable disposables = new CompositeDisposable();
    private User user;
    /**
     * Id of the latest avatar upload. It names both the local copy and the uploaded object, and it
     * comes first in getAvatarUrl.
     */
    private UUID imageId;
    /**
     * File the camera writes into. Only cameraRequest sets it, and onCaptureImageResult reads it.
     */
    private File currentPhoto;
    private ProfileOperations profileOperations;


    /**
     * Registration happens in the constructor, so the view's presenter is set once this returns. A
     * null user makes subscribe fetch the current one.
     */
    public ProfilePresenter(MainContracts.ProfileView view, User user) {
        this.view = view;
        this.user = user;
        this.profileOperations = new ProfileOperations();
        this.view.setPresenter(this);
    }

    @Override
    public void subscribe() {
         // A user passed in is shown at once; otherwise the current user is fetched, then stored
         // and shown by saveUser. Fetch errors are ignored and leave user null.
         if (user != null){
             view.showUser(user);
         } else{
                 disposables.add(profileOperations.getCurrentUser().subscribeWith(new DisposableObserver<User>() {
                     @Override
                     public void onNext(User user) {
                         saveUser(user);
                     }

                     @Override
                     public void onError(Throwable e) {

                     }

                     @Override
                     public void onComplete() {

                     }
                 }));
        }
    }

    private void saveUser(User user){
        this.user = user;
        view.showUser(user);
    }

    @Override
    public void unsubscribe() {


    }

    @Override
    public void selectImage() {
        view.showSelectImageDialog();
    }

    @Override
    public void cameraRequest(Context context) {
        // If the temp file cannot be created, the camera is not started and currentPhoto keeps its
        // earlier value.
        File temp = FileUtils.createTempImageFile(context);
        if (temp != null) {
            currentPhoto = temp;
            view.startCameraActivity(currentPhoto);
        }
    }

    @Override
    public void galleryRequest() {
        view.startImageSelection();
    }

    @Override
    public void onSelectFromGalleryResult(Intent data) {
        // The picked content uri comes from the result Intent and goes straight to upload.
        Uri uri = data.getData();
        postAvatar(uri);
    }

    @Override
    public void onCaptureImageResult(Intent data) {
        // The photo is read from currentPhoto set in cameraRequest; data is not used. A presenter
        // made after recreation has none.
        if (currentPhoto == null) {
            return;
        }
        final Uri uri = Uri.fromFile(currentPhoto);
        postAvatar(uri);
    }

    @Override
    public String getAvatarUrl() {
        // After one upload this returns that UUID string even though user still holds the old
        // avatar value.
        if (imageId != null && !imageId.toString().isEmpty()){
            return imageId.toString();
        }else if (user.getAvatarUrl() != null){
            return user.getAvatarUrl();
        }else{
            return "";
        }
    }

    @Override
    public void updateUser(User userToSave) {
        // Progress shows until the server answers. On success, the User the server returns, not
        // the one sent, is saved to shared preferences under "USER".
        view.showProggress();
        ProfileOperations profileOperations = new ProfileOperations();

        profileOperations.updateProfile(userToSave).subscribeWith(new DisposableObserver<User>() {
                    @Override
                    public void onNext(User user) {
                        view.hideProgressBar();
                        SharedPrefUtil.putObject("USER", user, view.getContext());
                        view.showUserSaved();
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
    public User getUser() {
        return user;
    }

    /**
     * Copies the picked image into a file tied to a fresh UUID, rescales it, uploads it under the
     * same id, and shows the local uri once the server responds.
     */
    private void postAvatar(final Uri uri) {
        view.showProggress();
        final StorageOperations storageOperations = new StorageOperations();

        final Context context = view.getContext();
        DocumentFileCompat documentFileCompat = DocumentFileCompat.fromSingleUri(context, uri);
        // A new id for each call; both the copy step and the upload read this field.
        imageId = UUID.randomUUID();

        final Disposable disposable = Observable.just(documentFileCompat)
                .flatMap(new Function<DocumentFileCompat, Observable<File>>() {
                    @Override
                    public Observable<File> apply(@NonNull DocumentFileCompat documentFileCompat) throws Exception {
                        return FileUtils.createCopyIfNeeded(context,documentFileCompat,true,imageId);
                    }
                })
                .flatMap(new Function<File, Observable<File>>() {
                    @Override
                    public Observable<File> apply(@NonNull File file) throws Exception {
                        return ImageUtils.rescaleIfImage(context,file,false);
                    }
                })
                .flatMap(new Function<File, Observable<ResponseBody>>() {
                    @Override
                    public Observable<ResponseBody> apply(@NonNull File file) throws Exception {
                        return storageOperations.uploadAvatar(file,imageId.toString());
                    }
                })
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui())
                .subscribeWith(new MyDisposableObserver<ResponseBody>(view.getContext()) {
                    @Override
                    public void on404(HttpException exception) {

                        view.hideProgressBar();
                        Log.d(getClass().getName(),exception.toString());
                    }

                    @Override
                    public void onNullPointer(NullPointerException nullPointerException) {

                        view.hideProgressBar();
                        Log.d(getClass().getName(),nullPointerException.toString());
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        view.hideProgressBar();
                        Log.d(getClass().getName(), "onNext");
                        view.showAvatar(uri);
                    }

                    @Override
                    public void onComplete() {
                        Log.d(getClass().getName(), "onComplete");
                    }
                });
            // The subscription is kept in the presenter's CompositeDisposable.
            disposables.add(disposable);
    }
}
