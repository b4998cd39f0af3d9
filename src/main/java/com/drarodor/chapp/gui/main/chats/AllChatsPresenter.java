/*
 * Presenter for the all-chats fragment. It registers itself with the view in the constructor, and
 * subscribe asks the view to build its tabs. updateLocation sends the user's coordinates through
 * ProfileOperations. Each request is tracked in a CompositeDisposable, and unsubscribe clears that
 * container.
 */
package com.drarodor.chapp.gui.main.chats;

import android.location.Location;

import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import okhttp3.ResponseBody;

public class AllChatsPresenter implements MainContracts.AllChatsPresenter {

    private ProfileOperations profileOperations;
    private final MainContracts.AllChatsView view;
    private CompositeDisposable disposables = new CompositeDisposable();

    public AllChatsPresenter(AllChatsFragment view, ProfileOperations profileOperations) {
        this.view = view;
        this.profileOperations = profileOperations;
        this.view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        view.init();
    }


    @Override
    public void unsubscribe() {
        disposables.clear();
    }

    @Override
    public void updateLocation(Location location) {

        if (location != null) {

            // The result is ignored in every callback, and the request is added to disposables so
            // unsubscribe can cancel it.
            disposables.add(profileOperations.updateUserLocation(location.getLatitude(), location.getLongitude()).subscribeWith(new DisposableObserver<ResponseBody>() {
                @Override
                public void onNext(ResponseBody responseBody) {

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

}
