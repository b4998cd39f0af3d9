/*
 * Holds the users, city and country given at construction and pushes them to the grid view on
 * subscribe. addUser asks the server for a private chat with a user, and each response makes the
 * view open that chat. The constructor registers itself with the view, so the view has its
 * presenter as soon as this object exists.
 */
package com.drarodor.chapp.gui.main.compass;

import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;
import com.drarodor.chapp.retrofit.chapp.operations.PrivateChatOperations;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.util.List;

public class CompassListPresenter implements MainContracts.CompassListPresenter {

    private CompositeDisposable disposables;
    private List<User> users;
    private MainContracts.CompassListView view;
    private PrivateChatOperations privateChatOperations;

    private String city;
    private String country;

    public CompassListPresenter(MainContracts.CompassListView compassListView, List<User> users, String city, String country) {
        disposables = new CompositeDisposable();
        this.view = compassListView;
        this.users = users;
        this.city = city;
        this.country = country;
        privateChatOperations = new PrivateChatOperations();
        this.view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        // A null list leaves the grid untouched, but the city and country are shown either way.
        if (users != null) {
            view.showUsers(users);
        }
        view.showLocation(city, country);
    }

    @Override
    public void unsubscribe() {

    }


    @Override
    public void addUser(final User user) {
        // Each response emitted for the request opens the chat with this user; the observer is
        // kept in disposables.
        disposables.add(privateChatOperations.addPrivateChat(user.getId()).subscribeWith(new DisposableObserver<PrivateChatResponse>() {
            @Override
            public void onNext(PrivateChatResponse privateChatResponse) {
                view.startChat(user, privateChatResponse);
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
