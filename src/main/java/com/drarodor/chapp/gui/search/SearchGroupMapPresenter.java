/*
 * Presents groups found around a map location and handles actions on a selected group. A radius
 * search sends latitude, longitude and radius to the server, keeps the returned list in
 * lastSearchGroups and hands it to the view, and showListOfVisibleGroups later shows that same
 * list without a new request. Joining, leaving, the admin lookup, reports with blocked users and
 * user counts each make one server call and pass the result to the view; leaving is followed by a
 * fresh radius search. A place-name lookup moves the map to the first match, and a camera position
 * given at construction is restored when subscribe runs.
 */
package com.drarodor.chapp.gui.search;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.models.GroupCountsInfoResponse;
import com.drarodor.chapp.retrofit.chapp.models.RadiusSearchRequest;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;
import com.drarodor.chapp.retrofit.chapp.operations.GroupOperations;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;
import com.drarodor.chapp.retrofit.chapp.operations.RadiusSearchOperations;
import com.drarodor.chapp.retrofit.nominatim.models.SearchByNameResponse;
import com.drarodor.chapp.retrofit.nominatim.operations.NominatimOperations;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.observers.DisposableObserver;

import java.util.List;

import okhttp3.ResponseBody;

public class SearchGroupMapPresenter implements SearchContracts.SearchGroupMapPresenter{

    private final SearchContracts.SearchGroupMapView view;
    /**
     * Holds the radius search and join subscriptions; the admin, reports, counts, leave and place
     * lookups are subscribed without being added here.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private RadiusSearchOperations radiusSearchOperations;
    private GroupOperations groupOperations;
    private ProfileOperations profileOperations;
    private NominatimOperations nominatimOperations;
    /**
     * Result of the most recent radius search that delivered a list; null until the first one
     * does, and replaced whole by each later one.
     */
    private List<Group> lastSearchGroups;
    /**
     * Camera position handed in by the creator, possibly null; only subscribe reads it.
     */
    private CameraPosition cameraPosition;

    public SearchGroupMapPresenter(SearchContracts.SearchGroupMapView view, CameraPosition cameraPosition) {
        this.view = view;
        this.cameraPosition = cameraPosition;
        radiusSearchOperations = new RadiusSearchOperations();
        groupOperations = new GroupOperations();
        profileOperations = new ProfileOperations();
        nominatimOperations = new NominatimOperations();
        // Registering with the view comes last, so the view only receives a presenter whose
        // operation objects are already built.
        this.view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        // A null position leaves the map camera wherever the view put it.
        if(cameraPosition != null){
            view.setCameraPosition(cameraPosition);
        }
    }

    @Override
    public void unsubscribe() {

    }

    @Override
    public void searchGroupsInRadius(LatLng location, double radius) {
        // Example: location (48.2, 16.4) with radius 5.0 becomes a request of latitude 48.2,
        // longitude 16.4 and radius 5.0; the radius is passed through unchanged, in whatever unit
        // the server expects.
        RadiusSearchRequest request = new RadiusSearchRequest(location.latitude, location.longitude, radius);
        disposables.add(radiusSearchOperations.searchGroupInRadius(request).subscribeWith(new DisposableObserver<List<Group>>() {
            @Override
            public void onNext(List<Group> value) {
                // Stored before the view is updated, so a list requested right after shows the
                // same groups that are on the map.
                lastSearchGroups = value;
                view.showGroups(value);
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
    public void addGroup(final Group group) {
        // Only the group id is sent; the final group parameter is captured so the chat can be
        // opened with the full object once the server answers.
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
    public void showListOfVisibleGroups() {
        // Reuses the last radius result; before any radius search has delivered, the view receives
        // null.
        view.showList(lastSearchGroups);
    }

    @Override
    public void loadAdmin(final ImageView imgAdminAvatar, final String isCreator, final TextView txtAdminName, final ImageView imgDeleteGroup, final TextView txtReports, final TextView txtBlockedUsers, final RelativeLayout boxReports, final RelativeLayout boxBlockedUsers, final Group group) {
        // The isCreator string is sent as the id of the user to look up; the fetched user and
        // every passed widget go to the view's checkAdmin, which does the display work.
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
        // zip waits for both requests and pairs their results into one ReportsAndBlockedUsers; if
        // either request fails, the view is not updated.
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
        // Example: a server count of 5 users is displayed as 4.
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
    public void removeGroup(Group group, final LatLng location, final double radius) {
        // After the server confirms leaving, the properties dialog is closed and the radius search
        // is rerun with the caller's location and radius, which refreshes both the map and
        // lastSearchGroups.
        groupOperations.deleteCurrentUserFromGroup(group.getId()).subscribeWith(new DisposableObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody value) {
                view.hidePropertiesDialog();
                searchGroupsInRadius(location, radius);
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
    public void findLocationFromLanguage(String iso) {
        // The string is sent as a name query to the Nominatim service; a null or empty result list
        // leaves the camera unmoved, otherwise the view animates to the first match.
        nominatimOperations.searchByName(iso).subscribeWith(new DisposableObserver<List<SearchByNameResponse>>() {
            @Override
            public void onNext(@NonNull List<SearchByNameResponse> value) {
                if(value == null || value.isEmpty()) return;
                view.animateToPosition(value.get(0));
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });

    }
}
