/*
 * Loads a group's users and creates private chats through network operations, sending each result
 * to the view. The constructor binds the presenter to its view. subscribe sets the title and
 * starts the users request. addPrivateChat asks for a chat with a user and tells the view to open
 * it. Every request is added to one CompositeDisposable, and unsubscribe clears it.
 */
package com.drarodor.chapp.gui.lists.users;

import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;
import com.drarodor.chapp.retrofit.chapp.operations.GroupOperations;
import com.drarodor.chapp.retrofit.chapp.operations.PrivateChatOperations;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.util.List;

public class UserListPresenter implements UserListContracts.UserListPresenter {

    private UserListContracts.UserListView view;
    /**
     * clear() disposes the current subscriptions but keeps the container usable, so subscribe can
     * add requests again after unsubscribe.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private final String groupId;
    private final String groupName;
    private final GroupOperations groupOperations;
    private final PrivateChatOperations privateChatOperations;

    public UserListPresenter(UserListContracts.UserListView view, String groupId, String groupName) {
        this.view = view;
        this.groupId = groupId;
        this.groupName = groupName;
        groupOperations = new GroupOperations();
        privateChatOperations = new PrivateChatOperations();
        // Registering here means that constructing the presenter is all it takes to wire it to the
        // view.
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        view.setTitle(groupName);
        disposables.add(
                groupOperations.getGroupUsers(groupId).subscribeWith(new DisposableObserver<List<User>>() {
                    @Override
                    public void onNext(List<User> users) {
                        // Each list the users request emits goes straight to the view's adapter.
                        view.showUsers(users);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                })
        );
    }

    @Override
    public void unsubscribe() {
        // This disposes any pending users or chat request, so its callbacks no longer reach the
        // view.
        disposables.clear();
    }

    @Override
    public void addPrivateChat(final User user) {
        disposables.add(
                privateChatOperations.addPrivateChat(user.getId()).subscribeWith(new DisposableObserver<PrivateChatResponse>() {
                    @Override
                    public void onNext(PrivateChatResponse privateChatResponse) {
                        // The user argument is captured as final, so the view gets both the chosen
                        // user and the server's chat response together.
                        view.startChat(user,privateChatResponse);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                })
        );

    }
}
