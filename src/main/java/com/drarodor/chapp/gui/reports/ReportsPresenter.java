/*
 * Loads a group's reported messages into the view and handles the actions a moderator can take on
 * them: playing a reported video, blocking a user and deleting a report. Each action runs through
 * GroupOperations or StorageOperations as an observable, and the result comes back through
 * ReportsView callbacks. subscribe starts the report-list load and unsubscribe cancels it through
 * the disposable container. A successful block or delete calls loadReports again, so the list
 * shows the new state.
 */
package com.drarodor.chapp.gui.reports;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.Utils.SchedulerProvider;
import com.drarodor.chapp.retrofit.chapp.operations.GroupOperations;
import com.drarodor.chapp.retrofit.chapp.operations.StorageOperations;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.ResponseBody;

public class ReportsPresenter implements ReportsContracts.ReportsPresenter {

    private ReportsContracts.ReportsView view;
    private final StorageOperations storageOperations;
    private final GroupOperations groupOperations;
    /**
     * Holds the report-list subscriptions. unsubscribe uses clear rather than dispose, which
     * leaves the container able to take the next load after a later subscribe.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private final Group group;

    public ReportsPresenter(ReportsContracts.ReportsView view, Group group){

        this.view = view;
        this.group = group;
        this.storageOperations = new StorageOperations();
        this.groupOperations = new GroupOperations();
        // The view gets this presenter during construction, so it holds a reference as soon as the
        // presenter exists.
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        loadReports();
    }


    /**
     * Fetches the reports on each call and replaces what the view shows with the list from onNext.
     * A failure shows the generic error instead of the list.
     */
    private void loadReports(){

        disposables.add(groupOperations.getReportsForGroup(group.getId())
                .subscribeWith(new DisposableObserver<List<GroupMessage>>() {
                    @Override
                    public void onNext(List<GroupMessage> groupMessages) {
                        view.showReports(groupMessages);
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.showError();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));



    }

    @Override
    public void unsubscribe() {
        disposables.clear();
    }

    @Override
    public void downloadVideo(final String fileID) {

        // Shown before the request starts. onNext and onError both hide it, so it goes away on
        // success and on failure.
        view.showProgressBar();

        storageOperations.downloadFile(fileID)
                .flatMap(new Function<ResponseBody, ObservableSource<File>>() {
                    @Override
                    public ObservableSource<File> apply(@NonNull final ResponseBody responseBody) throws Exception {

                        return Observable.create(new ObservableOnSubscribe<File>() {
                            @Override
                            public void subscribe(ObservableEmitter<File> subscriber) throws Exception {
                                try {

                                    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile();
                                    // fileID is used unchanged as the file name inside Downloads.
                                    File outputFile = new File(downloadsDir, fileID);

                                    // Rejects any fileID whose canonical path falls outside
                                    // Downloads, for example "../x", which resolves to the parent
                                    // of Downloads. The trailing separator also rejects a sibling
                                    // directory whose name only starts with the Downloads name.
                                    // The body is closed here because no stream has been opened
                                    // yet. The IOException goes to the outer catch and ends the
                                    // stream with onError.
                                    if (!outputFile.getCanonicalPath().startsWith(downloadsDir.getCanonicalPath() + File.separator)) {
                                        responseBody.close();
                                        throw new IOException("Invalid file name: " + fileID);
                                    }


                                    InputStream inputStream = null;
                                    OutputStream outputStream = null;


                                    try {
                                        // Copies in 4096-byte chunks until read returns -1 at end
                                        // of stream. Each write uses only the read count, because
                                        // the last read usually fills less than the whole buffer.
                                        byte[] fileReader = new byte[4096];

                                        // Used only in the progress log. OkHttp reports -1 when
                                        // the length is unknown, so the log can then read "of -1".
                                        long fileSize = responseBody.contentLength();
                                        long fileSizeDownloaded = 0;

                                        inputStream = responseBody.byteStream();
                                        outputStream = new FileOutputStream(outputFile);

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

                                        subscriber.onNext(outputFile);


                                    } catch (IOException e) {
                                        // A read or write failure ends the stream with this error.
                                        // The finally block still closes both streams, and a
                                        // failure while closing lands in the outer catch.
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
                        // The player gets a file Uri that points at the copy in Downloads.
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
    public void blockUser(GroupMessage message) {
        // A successful block reloads the reports. onError is empty, so a failure leaves the list
        // as it was and shows no message.
        groupOperations.blockUser(group.getId(),message.getId())
                .subscribeWith(new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody responseBody) {
                        loadReports();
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
    public void deleteReport(GroupMessage message) {
        // Works like blockUser: success reloads the list, and failure changes nothing on screen.
        groupOperations.deleteReportedMessage(group.getId(),message.getId())
                .subscribeWith(new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody responseBody) {
                        loadReports();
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
