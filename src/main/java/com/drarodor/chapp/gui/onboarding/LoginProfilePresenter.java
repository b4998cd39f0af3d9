/*
 * Backs the sign-up profile screen: it turns an image pick into an avatar upload and posts the
 * finished profile. selectImage asks the view for the source dialog. cameraRequest creates a temp
 * file kept in currentPhoto, and galleryRequest opens the picker. The view later returns the
 * result through onSelectFromGalleryResult or onCaptureImageResult, and both call postAvatar.
 * postAvatar draws a new imageId, then copies, rescales and uploads the file on the io scheduler
 * and shows it on the UI scheduler. getAvatarUrl returns that id, so the User that the view builds
 * afterwards refers to it. postUser sends the profile, stores the returned user under "USER" in
 * shared preferences and opens the main app.
 */
package com.drarodor.chapp.gui.onboarding;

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

public class LoginProfilePresenter implements OnboardingContracts.LoginProfilePresenter {

    private final OnboardingContracts.LoginProfileView view;
    private Uri userPhoto;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Id of the latest avatar upload; the copy step and the upload both use it.
     */
    private UUID imageId;
    private File currentPhoto;


    /**
     * Registers itself with the view, so creating the presenter right after the fragment is enough
     * to connect the two.
     */
    public LoginProfilePresenter(LoginProfileFragment loginProfileFragment) {
        view = loginProfileFragment;
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {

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
        // If no temp file can be created, the camera is not launched and the previous currentPhoto
        // is kept.
        File tempFile = FileUtils.createTempImageFile(context);
        if (tempFile != null) {
            currentPhoto = tempFile;
            view.startCameraActivity(currentPhoto);
        }
    }

    @Override
    public void galleryRequest() {
        view.startImageSelection();
    }

    @Override
    public void onSelectFromGalleryResult(Intent data) {
        Uri uri = data.getData();
        postAvatar(uri);
    }

    @Override
    public void onCaptureImageResult(Intent data) {
        // The capture is read from currentPhoto, so cameraRequest must have run on this same
        // instance; a presenter made after recreation has none.
        if (currentPhoto == null) {
            return;
        }
        Uri uri = Uri.fromFile(currentPhoto);
        postAvatar(uri);
    }

    @Override
    public String getAvatarUrl() {
        // Returns "" until postAvatar has run. The id is assigned before the upload starts, so it
        // reflects the most recent attempt.
        return (imageId != null && !imageId.toString().isEmpty()) ? imageId.toString() : "";
    }

    @Override
    public void postUser(User user) {
        // The progress bar is hidden on both outcomes. On success the returned user is saved
        // before the main app opens.
        view.showProggress();
        ProfileOperations profileOperations = new ProfileOperations();
        profileOperations.addProfile(user)
                .subscribeWith(new DisposableObserver<User>() {
                    @Override
                    public void onNext(User user) {
                        view.hideProgressBar();
                        SharedPrefUtil.putObject("USER", user, view.getContext());
                        view.openMainApp();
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


    private void postAvatar(final Uri uri) {
        view.showProggress();
        final StorageOperations storageOperations = new StorageOperations();
        final Context context = view.getContext();
        DocumentFileCompat documentFile = DocumentFileCompat.fromSingleUri(context, uri);
        // Each call draws a new id, so a second pick replaces the first id in what getAvatarUrl
        // reports.
        imageId = UUID.randomUUID();
        // Three steps run in order: copy the document into a file named with imageId, rescale it
        // if it is an image, and upload it under imageId. The work runs on the io scheduler, and
        // the results arrive on the UI scheduler.
        Disposable disposable = Observable.just(documentFile)
                .flatMap(new Function<DocumentFileCompat, Observable<File>>() {
                    @Override
                    public Observable<File> apply(@NonNull DocumentFileCompat documentFileCompat) throws Exception {
                        return FileUtils.createCopyIfNeeded(context, documentFileCompat, true, imageId);
                    }
                })
                .flatMap(new Function<File, Observable<File>>() {
                    @Override
                    public Observable<File> apply(@NonNull File file) throws Exception {
                        return ImageUtils.rescaleIfImage(context, file, false);
                    }
                })
                .flatMap(new Function<File, Observable<ResponseBody>>() {
                    @Override
                    public Observable<ResponseBody> apply(@NonNull File file) throws Exception {
                        return storageOperations.uploadAvatar(file, imageId.toString());
                    }
                })
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui())
                .subscribeWith(new MyDisposableObserver<ResponseBody>(view.getContext()) {

                    @Override
                    public void on404(HttpException exception) {
                        view.hideProgressBar();
                        Log.d(getClass().getName(), exception.toString());
                    }

                    @Override
                    public void onNullPointer(NullPointerException exception) {
                        view.hideProgressBar();
                        Log.d(getClass().getName(), exception.toString());
                    }

                    // Only a successful upload records userPhoto and shows the image.
                    @Override
                    public void onNext(ResponseBody responseBody) {
                        view.hideProgressBar();
                        Log.d(getClass().getName(), "onNext");
                        userPhoto = uri;
                        view.showAvatar(uri);
                    }

                    @Override
                    public void onComplete() {
                        Log.d(getClass().getName(), "onComplete");
                    }
                });
        // Kept in the composite so the subscription can be disposed together with others.
        disposables.add(disposable);

    }


}
