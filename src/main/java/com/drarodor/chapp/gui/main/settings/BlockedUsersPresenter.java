/*
 * Loads and unblocks blocked users in one of two scopes fixed at construction. When group is
 * non-null it works on that group's blocked list; when group is null it works on the signed-in
 * user's own list. Both paths show the progress bar, request through the matching operations
 * object and hand the resulting list to the view. An unblock refetches the same scope's list
 * whether it succeeds or fails, which also hides the progress bar again.
 */
package com.drarodor.chapp.gui.main.settings;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.operations.BlockedUserOperations;
import com.drarodor.chapp.retrofit.chapp.operations.GroupOperations;

import io.reactivex.observers.DisposableObserver;

import java.util.List;

import okhttp3.ResponseBody;

public class BlockedUsersPresenter implements MainContracts.BlockedUsersPresenter {


    private final MainContracts.BlockedUsersView view;
    private final BlockedUserOperations blockedUserOperations;
    private final GroupOperations groupOperations;
    /**
     * Null selects the personal scope; subscribe and removeUserFromBlocked branch on it, and
     * getBlockedUsersForGroup must only run when it is non-null.
     */
    private final Group group;

    public BlockedUsersPresenter(BlockedUsersFragment blockedUsersFragment, Group group) {
        view = blockedUsersFragment;
        blockedUserOperations = new BlockedUserOperations();
        groupOperations = new GroupOperations();
        this.group = group;
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        if (group != null) {
            getBlockedUsersForGroup();
        } else {
            getBlockedUsers();
        }
    }

    private void getBlockedUsers() {
        view.showProgressBar();
        // The progress bar is hidden on both success and error, so a failed load does not leave it
        // showing.
        blockedUserOperations.getBlockedUsers().subscribeWith(new DisposableObserver<List<User>>() {
            @Override
            public void onNext(List<User> users) {
                view.hideProgressBar();
                view.showUsers(users);
            }

            @Override
            public void onError(Throwable e) {
                view.hideProgressBar();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void unsubscribe() {

    }

    @Override
    public void removeUserFromBlocked(User user) {
        view.showProgressBar();
        if (group != null) {
            // A group unblock needs both the group id and the user id.
            groupOperations.deleteBlockedGroupUser(group.getId(), user.getId())
                .subscribeWith(new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody responseBody) {
                        getBlockedUsersForGroup();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Refetching on error as well brings the list back in line with the server
                        // and clears the progress bar shown above.
                        getBlockedUsersForGroup();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        } else {
            // The personal unblock identifies the current user by reading the "USER" object from
            // shared preferences and calling getId() on it directly, so a user must already be
            // stored there.
            blockedUserOperations.removeBlockedUser(user.getId(), SharedPrefUtil.getObject("USER", User.class, view.getContext()).getId()).subscribeWith(new DisposableObserver<ResponseBody>() {
                @Override
                public void onNext(ResponseBody responseBody) {
                    getBlockedUsers();
                }

                @Override
                public void onError(Throwable e) {
                    getBlockedUsers();
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }


    /**
     * Dereferences group, so callers must ensure group is non-null before calling.
     */
    public void getBlockedUsersForGroup() {
        view.showProgressBar();
        groupOperations.getBlockedUsers(group.getId())
                .subscribeWith(new DisposableObserver<List<User>>() {
                    @Override
                    public void onNext(List<User> users) {

                        view.showUsers(users);
                        view.hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideProgressBar();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
