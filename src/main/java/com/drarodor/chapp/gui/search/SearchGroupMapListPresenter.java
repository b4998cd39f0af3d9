/*
 * Serves the search-result list screen: it keeps the last search results, hands them to the view,
 * and runs the network calls the view asks for, passing each result back together with the widgets
 * the view supplied. Joining a group leads to startGroupChat, and loading the creator leads to
 * checkAdmin. Reports and blocked users are fetched together and delivered as one object. Removing
 * the current user from a group hides the dialog and drops the group from the stored list, and
 * only the join subscription is kept in the composite disposable.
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

public class SearchGroupMapListPresenter implements SearchContracts.SearchGroupMapListPresenter{

    private final SearchContracts.SearchGroupMapListView view;

    private CompositeDisposable disposables = new CompositeDisposable();

    private ProfileOperations profileOperations;
    private GroupOperations groupOperations;

    /**
     * The results from the last search, given at construction and shown by subscribe; removeGroup
     * takes entries out of this list.
     */
    private List<Group> groups;

    /**
     * The presenter registers itself with the view here, so the view has a presenter as soon as
     * this constructor returns.
     */
    public SearchGroupMapListPresenter(final SearchContracts.SearchGroupMapListView view, List<Group> lastSearchGroups) {
        this.view = view;
        this.profileOperations = new ProfileOperations();
        this.groupOperations = new GroupOperations();
        this.groups = lastSearchGroups;

        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        view.showGroups(groups);
    }

    @Override
    public void unsubscribe() {

    }

    /**
     * The chat starts on the first response body, and on error nothing is shown.
     */
    @Override
    public void addGroup(final Group group) {

        disposables.add(groupOperations.addGroupToCurrentUser(group.getId())
                .subscribeWith(new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody s) {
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

    /**
     * The widgets and the group are not used here; they are only passed on so checkAdmin can fill
     * the dialog and continue the chain.
     */
    @Override
    public void loadAdmin(final ImageView imgAdminAvatar, final String creatorId, final TextView txtAdminName, final ImageView imgDeleteGroup, final TextView txtReports, final TextView txtBlockedUsers, final RelativeLayout layoutReports, final RelativeLayout layoutBlockedUsers, final Group group) {
        profileOperations.getUserById(creatorId).
                subscribeWith(new DisposableObserver<User>() {
                    @Override
                    public void onNext(User admin) {

                        view.checkAdmin(admin, imgAdminAvatar, txtAdminName, imgDeleteGroup, txtReports, txtBlockedUsers, layoutReports, layoutBlockedUsers, group);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * zip pairs the first result of each call, so the view is updated only once both the reports
     * and the blocked users have arrived; if either call fails, nothing reaches the view.
     */
    @Override
    public void loadReportsAndBlockedUsers(final TextView txtReports, final TextView txtBlockedUsers, final RelativeLayout layoutBlockedUsers, final RelativeLayout layoutReports, Group group) {
        // Zip results from Retrofit calls, and notify view when finished
        Observable.zip(
                groupOperations.getReportsForGroup(group.getId()),
                groupOperations.getBlockedUsers(group.getId()),
                new BiFunction<List<GroupMessage>, List<User>, ReportsAndBlockedUsers>() {
                    @Override
                    public ReportsAndBlockedUsers apply(@NonNull List<GroupMessage> groupMessages, @NonNull List<User> users) throws Exception {
                        return new ReportsAndBlockedUsers(groupMessages, users);
                    }
                }).subscribeWith(new DisposableObserver<ReportsAndBlockedUsers>() {
            @Override
            public void onNext(ReportsAndBlockedUsers reportsAndBlockedUsers) {
                view.showReportsAndblockedUsers(reportsAndBlockedUsers, txtReports, txtBlockedUsers, layoutBlockedUsers, layoutReports);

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
    public void loadMessagesCount(final TextView txtMessagesCount) {
    }

    @Override
    public void loadUsersCount(final String id, final TextView txtUsersCount) {
        groupOperations.getGroupCountsInfo(id).
                subscribeWith(new DisposableObserver<GroupCountsInfoResponse>() {

                    @Override
                    public void onNext(GroupCountsInfoResponse groupCountsInfoResponse) {
                        // The number shown is one less than the server's count, so a reported 5
                        // appears as 4.
                        view.showUserCounts(txtUsersCount, groupCountsInfoResponse.getNumberOfUsers()-1L);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * On success the dialog is closed first, and then the group is taken out of the stored list,
     * matched using Group's equals.
     */
    @Override
    public void removeGroup(final Group group) {
        groupOperations.deleteCurrentUserFromGroup(group.getId()).
                subscribeWith(new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody responseBody) {
                        view.hidePropertiesDialog();
                        groups.remove(group);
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
