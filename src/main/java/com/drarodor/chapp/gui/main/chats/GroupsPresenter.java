/*
 * Connects the groups screen to the REST group and profile operations through RxJava, turning each
 * response into a call on the view. loadGroups wraps each returned Group in a GroupChatItem with
 * no last message and hands the list to the view. The dialog requests (admin, reports with blocked
 * users, user counts, removal) keep the dialog's widgets captured and pass them back, so the view
 * can write into the dialog that asked. The group-list subscription is tracked in the
 * CompositeDisposable, so unsubscribe cancels a pending list load.
 */
package com.drarodor.chapp.gui.main.chats;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.models.GroupChatItem;
import com.drarodor.chapp.retrofit.chapp.models.GroupCountsInfoResponse;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;
import com.drarodor.chapp.retrofit.chapp.operations.GroupOperations;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

public class GroupsPresenter implements MainContracts.GroupsPresenter {

    private CompositeDisposable disposables = new CompositeDisposable();
    private final MainContracts.GroupsView view;
    private GroupOperations groupOperations;
    private ProfileOperations profileOperations;


    /**
     * Builds its own operation objects and registers itself with the view, so creating the
     * presenter is what wires it to the fragment.
     */
    public GroupsPresenter(GroupsFragment usersView){
        this.view = usersView;
        this.groupOperations = new GroupOperations();
        this.profileOperations = new ProfileOperations();
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        loadGroups();
    }

    @Override
    public void unsubscribe() {
        // clear disposes the tracked subscriptions but leaves the container usable, so a later
        // subscribe can load again.
        disposables.clear();
    }

    @Override
    public void loadGroups() {
        view.showRefreshing();
        disposables.add(groupOperations.getUserGroups().subscribeWith(new DisposableObserver<List<Group>>() {
            @Override
            public void onNext(List<Group> groups) {
                List<GroupChatItem> groupItems = new ArrayList<>();
                for (Group group : groups){
                    // Each item starts with a null last message; the fragment's Firebase listeners
                    // fill it in.
                    groupItems.add(new GroupChatItem(group, null));
                }
                view.showGroups(groupItems);
                view.hideRefreshing();
            }

            @Override
            public void onError(Throwable e) {
                // Stops the spinner before the error toast so the list is not left in the
                // refreshing state.
                view.hideRefreshing();
                view.showError();
            }

            @Override
            public void onComplete() {

            }
        }));
    }

    @Override
    public void removeGroup(Group group) {
        // A successful response closes the properties dialog and reloads, which also re-attaches
        // the last-message listeners for the new list.
        groupOperations.deleteCurrentUserFromGroup(group.getId()).subscribeWith(new DisposableObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody responseBody) {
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

    @Override
    public void loadAdmin(final ImageView imgAdminAvatar, String creatorId, final TextView txtAdminName, final ImageView imgDeleteGroup, final TextView txtReports, final TextView txtBlockedUsers, final RelativeLayout layoutReports, final RelativeLayout layoutBlockedUsers, final Group group) {
        profileOperations.getUserById(creatorId).subscribeWith(new DisposableObserver<User>() {
            @Override
            public void onNext(User user) {
                // The view compares this user with the stored current user before showing
                // admin-only controls.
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
    public void loadReportsAndBlockedUsers(final TextView txtReports, final TextView txtBlockedUsers, final RelativeLayout layoutBlockedUsers, final RelativeLayout layoutReports, Group group) {

        // zip waits for both requests and pairs their first emissions into one object. If either
        // request fails, onError runs and the dialog rows are not updated.
        Observable.zip(groupOperations.getReportsForGroup(group.getId()), groupOperations.getBlockedUsers(group.getId()), new BiFunction<List<GroupMessage>, List<User>, ReportsAndBlockedUsers>() {
            @Override
            public ReportsAndBlockedUsers apply(@NonNull List<GroupMessage> reports, @NonNull List<User> blockedUsers) throws Exception {
                return new ReportsAndBlockedUsers(reports, blockedUsers);
            }
        }).subscribeWith(new DisposableObserver<ReportsAndBlockedUsers>() {
            @Override
            public void onNext(ReportsAndBlockedUsers reportsAndBlockedUsers) {
                view.showReportsAndblockedUsers(reportsAndBlockedUsers,txtReports, txtBlockedUsers, layoutBlockedUsers, layoutReports);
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
                // Subtracts one from the server's user count; for example, a reported 5 is shown
                // as 4.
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

}
