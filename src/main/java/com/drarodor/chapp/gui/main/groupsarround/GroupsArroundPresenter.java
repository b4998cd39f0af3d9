/*
 * Loads group lists for the groups-around screen, and detail data for one group, through the
 * Retrofit operation classes, then passes each result to the view it was built with. subscribe
 * starts the nearest-groups and newest-groups loads. The newest result also sets featuredGroup,
 * which getFeaturedGroup returns. The detail methods take the view's widgets and hand them back
 * unchanged with the loaded data, so the view knows which dialog fields to fill. unsubscribe
 * cancels only the subscriptions kept in disposables, and removeGroup reruns the list loads after
 * the user leaves a group.
 */
package com.drarodor.chapp.gui.main.groupsarround;

import android.location.Location;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.models.GroupCountsInfoResponse;
import com.drarodor.chapp.retrofit.chapp.models.RadiusSearchRequest;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;
import com.drarodor.chapp.retrofit.chapp.operations.GroupOperations;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;
import com.drarodor.chapp.retrofit.chapp.operations.RadiusSearchOperations;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.observers.DisposableObserver;

import java.util.List;

import okhttp3.ResponseBody;

public class GroupsArroundPresenter implements MainContracts.GroupsArroundPresenter {

    private final MainContracts.GroupsArroundView view;

    private RadiusSearchOperations radiusOperations;
    private GroupOperations groupOperations;
    private ProfileOperations profileOperations;
    /**
     * Holds the subscriptions from loadNearestGroups, loadNewestGroups and addGroup so unsubscribe
     * can cancel them together. clear keeps the container usable, so a later subscribe can add to
     * it again.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * First group of the latest non-empty newest-groups result. It is null until such a result
     * arrives and stays unchanged when a result is empty or null.
     */
    private Group featuredGroup;


    public GroupsArroundPresenter(MainContracts.GroupsArroundView view) {
        this.view = view;
        radiusOperations = new RadiusSearchOperations();
        groupOperations = new GroupOperations();
        profileOperations = new ProfileOperations();

        // Registers with the view at once, so the view has its presenter as soon as the
        // constructor returns.
        this.view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        loadNearestGroups();
        loadNewestGroups();
        loadFeaturedGroup();
    }

    private void loadNewestGroups() {
        // Passes the whole list, even when null or empty, to showNewestGroups, then makes its
        // first element the featured group; for example, a result of [A, B, C] makes A featured
        // and shows it.
        disposables.add(groupOperations.searchGroup("").subscribeWith(new DisposableObserver<List<Group>>() {
            @Override
            public void onNext(List<Group> groups) {
                view.showNewestGroups(groups);
                if (groups != null && !groups.isEmpty()) {
                    featuredGroup = groups.get(0);
                    view.showFeaturedGroup(groups.get(0));
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        }));

    }

    private void loadFeaturedGroup() {
    }

    @Override
    public void unsubscribe() {
        disposables.clear();
    }

    @Override
    public void loadNearestGroups() {
        // Without a last known location no request is made, and the nearest list keeps whatever it
        // showed before.
        Location lastKnowLocation = view.getLocation();
        if (lastKnowLocation != null) {
            // The search centre is the location's latitude and longitude, and the third argument
            // is fixed at 200.0.
            RadiusSearchRequest request = new RadiusSearchRequest(lastKnowLocation.getLatitude(), lastKnowLocation.getLongitude(), 200.0);
            disposables.add(radiusOperations.searchGroupInRadius(request)
                    .subscribeWith(new DisposableObserver<List<Group>>() {
                        @Override
                        public void onNext(List<Group> groups) {
                            view.showNearestGroups(groups);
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

    @Override
    public void loadAdmin(final ImageView imgAdminAvatar, String creatorId, final TextView txtAdminName, final ImageView imgDeleteGroup,
                          final TextView txtReports, final TextView txtBlockedUsers, final RelativeLayout layoutReports, final RelativeLayout layoutBlockedUsers, final Group group) {
        // Fetches the creator's profile and passes it to checkAdmin with every widget the caller
        // supplied, so the view decides what to show for that user.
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
        // zip waits for both the group's reports list and its blocked-users list, then pairs them
        // into one ReportsAndBlockedUsers. It emits once per pair, and an error from either
        // request ends the combined stream without an emission.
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
    public void loadUsersCount(String id, final TextView txtUsersCount) {
        groupOperations.getGroupCountsInfo(id).subscribeWith(new DisposableObserver<GroupCountsInfoResponse>() {
            @Override
            public void onNext(GroupCountsInfoResponse groupCountsInfoResponse) {
                // The shown count is one less than the server's numberOfUsers; for example, 5 is
                // displayed as 4.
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
    public void addGroup(final Group group) {
        // The view opens the chat for the same group object only after the join request emits a
        // response.
        disposables.add(groupOperations.addGroupToCurrentUser(group.getId()).subscribeWith(new DisposableObserver<ResponseBody>() {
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
        }));
    }

    @Override
    public void removeGroup(final Group group) {
        // On success the properties dialog is closed and the nearest and newest lists are
        // reloaded, and the newest reload may also replace featuredGroup.
        groupOperations.deleteCurrentUserFromGroup(group.getId()).subscribeWith(new DisposableObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody responseBody) {
                view.hidePropertiesDialog();
                loadNearestGroups();
                loadNewestGroups();
                loadFeaturedGroup();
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
    public Group getFeaturedGroup() {
        // Null before the first non-empty newest-groups result.
        return featuredGroup;
    }
}
