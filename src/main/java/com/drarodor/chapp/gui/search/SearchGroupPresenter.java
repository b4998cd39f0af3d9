/*
 * Presents a name search for groups and the actions on a found group. Search and join requests are
 * tracked in a CompositeDisposable that unsubscribe clears, so their callbacks stop reaching the
 * view; the admin lookup, reports with blocked users, user counts and leaving a group are
 * subscribed directly. A search ends in either the group list or an error message. Leaving a group
 * closes the properties dialog and repeats the search with the text the caller supplies, so the
 * list is redrawn.
 */
package com.drarodor.chapp.gui.search;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.models.GroupCountsInfoResponse;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;
import com.drarodor.chapp.retrofit.chapp.operations.GroupOperations;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.observers.DisposableObserver;

import java.util.List;

import okhttp3.ResponseBody;

public class SearchGroupPresenter implements SearchContracts.SearchGroupPresenter {

    private final SearchContracts.SearchGroupView view;
    /**
     * Holds the searchGroup and addGroup subscriptions until the next unsubscribe.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private GroupOperations groupOperations;
    private ProfileOperations profileOperations;

    public SearchGroupPresenter(SearchContracts.SearchGroupView view) {
        this.view = view;
        groupOperations = new GroupOperations();
        profileOperations = new ProfileOperations();
        this.view.setPresenter(this);
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unsubscribe() {
        // clear disposes the tracked requests but, unlike dispose, leaves the container usable, so
        // searches started after the screen resumes are still tracked.
        disposables.clear();
    }

    @Override
    public void searchGroup(String name) {
        // Progress is shown before the request and hidden when it answers or fails.
        view.showProgress();
        // Earlier searches are not cancelled here; each answer that arrives is passed to
        // showGroups.
        disposables.add(groupOperations.searchGroup(name).subscribeWith(new DisposableObserver<List<Group>>() {
            @Override
            public void onNext(List<Group> value) {
                view.hideProgress();
                view.showGroups(value);
            }

            @Override
            public void onError(Throwable e) {
                view.hideProgress();
                view.showError();
            }

            @Override
            public void onComplete() {

            }
        }));
    }

    @Override
    public void addGroup(final Group group) {
        // The group id goes to the server; the final group is captured so startGroupChat receives
        // the full object after the join succeeds.
        disposables.add(groupOperations.addGroupToCurrentUser(group.getId()).subscribeWith(new DisposableObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody value) {
                view.startGroupChat(group);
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
    public void loadAdmin(final ImageView imgAdminAvatar, final String isCreator, final TextView txtAdminName, final ImageView imgDeleteGroup, final TextView txtReports, final TextView txtBlockedUsers, final RelativeLayout boxReports, final RelativeLayout boxBlockedUsers, final Group group) {
        // The isCreator string is used as the user id; the fetched user and every passed widget go
        // to the view's checkAdmin.
        profileOperations.getUserById(isCreator).subscribeWith(new DisposableObserver<User>() {
            @Override
            public void onNext(User value) {
                view.checkAdmin(value, imgAdminAvatar, txtAdminName, imgDeleteGroup, txtReports, txtBlockedUsers, boxReports, boxBlockedUsers, group);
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
    public void loadReportsAndBlockedUsers(final TextView txtReports, final TextView txtBlockedUsers, final RelativeLayout boxBlockedUsers,final RelativeLayout boxReports, Group group) {
        // zip emits only once both calls have answered, combining the reports list and the
        // blocked-user list; a failure in either skips the view update.
        Observable.zip(groupOperations.getReportsForGroup(group.getId()),
                groupOperations.getBlockedUsers(group.getId()), new BiFunction<List<GroupMessage>, List<User>, ReportsAndBlockedUsers>() {
                    @Override
                    public ReportsAndBlockedUsers apply(@NonNull List<GroupMessage> groupMessagesElement, @NonNull List<User> blockedUsersList) throws Exception {
                        return new ReportsAndBlockedUsers(groupMessagesElement, blockedUsersList);
                    }
                }).subscribeWith(new DisposableObserver<ReportsAndBlockedUsers>() {
            @Override
            public void onNext(ReportsAndBlockedUsers value) {
                view.showReportsAndblockedUsers(value, txtReports, txtBlockedUsers, boxBlockedUsers, boxReports);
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
    public void loadUsersCount(String groupId, final TextView txtUsersCount) {
        // Example: a reported count of 3 users is shown as 2.
        groupOperations.getGroupCountsInfo(groupId).subscribeWith(new DisposableObserver<GroupCountsInfoResponse>() {
            @Override
            public void onNext(GroupCountsInfoResponse value) {
                //-1 because we don't want to count current user
                view.showUserCounts(txtUsersCount, value.getNumberOfUsers() - 1);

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
    public void removeGroup(Group group, final String searchText) {
        // searchText should be the text of the search currently shown, because the refresh after
        // leaving reruns searchGroup with it and shows progress again.
        groupOperations.deleteCurrentUserFromGroup(group.getId()).subscribeWith(new DisposableObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody value) {
                view.hidePropertiesDialog();
                searchGroup(searchText);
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
