/*
 * Drives a screen that lists the groups in one category. On subscribe it shows the category name
 * as the title and fetches that category's groups. It also handles joining and leaving a group and
 * loading a group's admin, reports, blocked users and member count. Each action starts a reactive
 * request through GroupOperations or ProfileOperations. When a value arrives, the result and any
 * widget references passed in go back to the view, which does all the drawing. Only loadGroups and
 * addGroup register their subscriptions in the CompositeDisposable that unsubscribe clears, and
 * leaving a group refetches the list.
 */
package com.drarodor.chapp.gui.main.groupsarround;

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

public class GroupsByCategoryPresenter implements GroupsByCategoryContracts.GroupsByCategoryPresenter {

    private final GroupsByCategoryContracts.GroupsByCategoryView view;
    private int categoryId;
    private String categoryName;
    private GroupOperations groupOperations;
    private ProfileOperations profileOperations;
    /**
     * Holds the subscriptions from loadGroups and addGroup so unsubscribe can cancel them; clear()
     * leaves the container usable, so a later subscribe can add to it again.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Builds its own operations objects and registers with the view as the last step, so the view
     * receives a presenter whose fields are already set.
     */
    public GroupsByCategoryPresenter(GroupsByCategoryContracts.GroupsByCategoryView groupsByCategoryView, int categoryId, String categoryName) {
        view = groupsByCategoryView;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        groupOperations = new GroupOperations();
        profileOperations = new ProfileOperations();
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        view.showTitle(categoryName);
        loadGroups();
    }

    /**
     * Fetches the groups for categoryId and passes each emitted list whole to the view;
     * removeGroup also calls this so the list is requested again after a leave.
     */
    private void loadGroups() {
        disposables.add(groupOperations.searchGroupByCategory(categoryId)
                .subscribeWith(new DisposableObserver<List<Group>>() {
                    @Override
                    public void onNext(List<Group> groups) {
                        view.showGroups(groups);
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
    public void unsubscribe() {
        disposables.clear();
    }

    @Override
    public void addGroup(final Group group) {
        // The chat is opened only after the server answers the join request, so the view starts a
        // chat for a group the add call has already gone through for.
        disposables.add(groupOperations.addGroupToCurrentUser(group.getId())
                .subscribeWith(new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody responseBody) {
                        view.startGroupChat(group);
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

    /**
     * Looks up the creator by creatorId and forwards that user, together with every widget and the
     * group, to view.checkAdmin; the presenter itself touches none of the widgets.
     */
    @Override
    public void loadAdmin(final ImageView imgAdminAvatar, String creatorId, final TextView txtAdminName, final ImageView imgDeleteGroup, final TextView txtReports, final TextView txtBlockedUsers, final RelativeLayout layoutReports, final RelativeLayout layoutBlockedUsers, final Group group) {
        profileOperations.getUserById(creatorId).subscribeWith(new DisposableObserver<User>() {
            @Override
            public void onNext(User user) {
                view.checkAdmin(user, imgAdminAvatar, txtAdminName, imgDeleteGroup, txtReports, txtBlockedUsers, layoutReports, layoutBlockedUsers, group);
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
    public void loadReportsAndBlockedUsers(final TextView txtReports, final TextView txtBlockedUsers, final RelativeLayout layoutBlockedUsers, final RelativeLayout layoutReports, final Group group) {

        // zip waits for both the reports list and the blocked-users list and pairs them into one
        // ReportsAndBlockedUsers, so the view gets a single callback with both; if either request
        // fails, zip errors and no pair reaches the view.
        Observable.zip(groupOperations.getReportsForGroup(group.getId()), groupOperations.getBlockedUsers(group.getId()), new BiFunction<List<GroupMessage>, List<User>, ReportsAndBlockedUsers>() {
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
    public void loadMessagesCount(TextView txtMessagesCount) {

    }

    @Override
    public void loadUsersCount(String id, final TextView txtUsersCount) {
        groupOperations.getGroupCountsInfo(id).subscribeWith(new DisposableObserver<GroupCountsInfoResponse>() {
            @Override
            public void onNext(GroupCountsInfoResponse groupCountsInfoResponse) {

                // Shows one less than the server's user count, e.g. a count of 5 displays as 4;
                // the 1L keeps the subtraction in long arithmetic.
                view.showUserCounts(txtUsersCount, groupCountsInfoResponse.getNumberOfUsers() - 1L);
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
    public void removeGroup(Group group) {
        // After the server removes the current user from the group, the properties dialog closes
        // and the category's groups are fetched again.
        groupOperations.deleteCurrentUserFromGroup(group.getId()).subscribeWith(new DisposableObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody body) {
                view.hidePropertiesDialog();
                loadGroups();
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
