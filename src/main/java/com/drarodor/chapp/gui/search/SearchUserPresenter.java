/*
 * Sends user searches and private-chat creation to the server and passes the results to the view.
 * Both kinds of request go into one CompositeDisposable; search results go to showUsers, a created
 * chat goes to startChat together with the chosen user, and only chat creation reports failure
 * through showError.
 */
package com.drarodor.chapp.gui.search;

import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;
import com.drarodor.chapp.retrofit.chapp.operations.PrivateChatOperations;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.util.List;

public class SearchUserPresenter implements SearchContracts.SearchUserPresenter {

    private final SearchContracts.SearchUserView view;
    /**
     * Collects both kinds of request this presenter starts.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private ProfileOperations profileOperations;
    private PrivateChatOperations privateChatOperations;


    public SearchUserPresenter(SearchContracts.SearchUserView view) {
        this.view = view;
        privateChatOperations = new PrivateChatOperations();
        profileOperations = new ProfileOperations();
        this.view.setPresenter(this);
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unsubscribe() {

    }

    @Override
    public void searchUser(String searchText) {
        // Called once per text change, so several searches can run at the same time; each answer
        // is passed to showUsers as it arrives.
        disposables.add(profileOperations.searchUserByNameOrMail(searchText).subscribeWith(new DisposableObserver<List<User>>() {
            @Override
            public void onNext(List<User> value) {
                view.showUsers(value);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        }));
    }

    @Override
    public void addPrivateChat(final User user) {
        // Only the user id is sent; the captured user is passed on with the response so the view
        // can supply its nickname and avatar.
        disposables.add(privateChatOperations.addPrivateChat(user.getId()).subscribeWith(new DisposableObserver<PrivateChatResponse>() {
            @Override
            public void onNext(PrivateChatResponse value) {
                view.startChat(user, value);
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
}
