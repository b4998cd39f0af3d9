/*
 * Declares the presenter and view contracts for the search screens as paired nested interfaces:
 * contacts, users by nickname, group search, the group map and a list of groups from the map. Each
 * presenter extends BasePresenter and each view extends BaseView typed by its presenter, so a view
 * and its presenter are matched at compile time. Several group calls take Android widgets together
 * with the group they describe, so those calls carry live views across the contract.
 */
package com.drarodor.chapp.gui.search;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.BasePresenter;
import com.drarodor.chapp.gui.BaseView;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;
import com.drarodor.chapp.retrofit.nominatim.models.SearchByNameResponse;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface SearchContracts {
    /**
     * Served by SearchContactPresenter, whose subscribe either replays the cached contact list or
     * makes the view scan the device.
     */
    interface SearchContactPresenter extends BasePresenter {
        /**
         * Both arguments come from one scan and describe the same numbers; a null contacts list
         * sends no request.
         */
        void searchContacts(String[] phoneNumbers, List<SearchContactInnerModel> contacts);
        void addPrivateChat(User user);
        /**
         * Returns the list kept after the latest successful lookup; the view saves it on pause.
         */
        SearchContactInnerModelList getSearchContactInnerModel();
    }

    /**
     * Finds users by nickname and can open a private chat with one of them, like the contact
     * presenter.
     */
    interface SearchUserPresenter extends BasePresenter {
        void searchUser(String nickname);
        void addPrivateChat(User user);
    }

    /**
     * Implemented by SearchContactFragment.
     */
    interface SearchContactView extends BaseView<SearchContactPresenter> {

        void showError();
        /**
         * Reads the device address book and passes the parsed numbers back to the presenter's
         * searchContacts.
         */
        void searchContacts();
        /**
         * Receives contacts already matched to users and sorted by name.
         */
        void showUsers(List<SearchContactInnerModel> users);
        /**
         * Called once the server has created the private chat; the response supplies the chat id.
         */
        void startChat(User user, PrivateChatResponse privateChatResponse);
        /**
         * True is sent both for an address book with no contacts and for a failed lookup.
         */
        void setEmpty(boolean empty);
    }

    /**
     * Unlike the contact view, its results are plain users rather than contact models.
     */
    interface SearchUserView extends BaseView<SearchUserPresenter> {

        void showError();
        void showUsers(List<User> users);
        void startChat(User user, PrivateChatResponse privateChatResponse);
    }

    /**
     * Its group actions take only the group, with no location or user id.
     */
    interface SearchGroupMapListPresenter extends BasePresenter {
        void addGroup(Group group);
        void removeGroup(Group group);
        void loadUsersCount(String groupId, TextView usersCountView);
        void loadMessagesCount(TextView messagesCountView);
        void loadReportsAndBlockedUsers(TextView reportsView, TextView blockedView, RelativeLayout blockedLayout, RelativeLayout translationLayout, Group group);
        /**
         * Receives every widget of the admin block together with the group; the view's checkAdmin
         * takes the same widgets plus a User.
         */
        void loadAdmin(ImageView adminImage, String adminId, TextView adminNameText, ImageView badgeImage, TextView userRoleText, TextView rankText, RelativeLayout translationLayout, RelativeLayout moreLayout, Group group);
    }

    interface SearchGroupMapPresenter extends BasePresenter {
        /**
         * Groups are looked up around a map position, with the zoom level passed alongside.
         */
        void searchGroupsInRadius(LatLng position, double zoomLevel);
        void addGroup(Group group);
        /**
         * Removing a group from the map also takes the current location and zoom level.
         */
        void removeGroup(Group group, LatLng location, double zoomLevel);
        void showListOfVisibleGroups();
        void findLocationFromLanguage(String language);
        void loadUsersCount(String groupId, TextView usersCountView);
        void loadMessagesCount(TextView messagesCountView);
        void loadReportsAndBlockedUsers(TextView reportsView, TextView blockedView, RelativeLayout blockedLayout, RelativeLayout translationLayout, Group group);
        void loadAdmin(ImageView adminImage, String adminId, TextView adminNameText, ImageView badgeImage, TextView userRoleText, TextView rankText, RelativeLayout translationLayout, RelativeLayout moreLayout, Group group);
    }

    /**
     * Text search for groups; removing a group here needs a user id instead of a map position.
     */
    interface SearchGroupPresenter extends BasePresenter {
        void searchGroup(String query);
        void addGroup(Group group);
        void removeGroup(Group group, String userId);
        void loadUsersCount(String groupId, TextView usersCountView);
        void loadMessagesCount(TextView messagesCountView);
        void loadReportsAndBlockedUsers(TextView reportsView, TextView blockedView, RelativeLayout blockedLayout, RelativeLayout translationLayout, Group group);
        void loadAdmin(ImageView adminImage, String adminId, TextView adminNameText, ImageView badgeImage, TextView userRoleText, TextView rankText, RelativeLayout translationLayout, RelativeLayout moreLayout, Group group);
    }

    /**
     * The only view here that declares showProgress and hideProgress.
     */
    interface SearchGroupView extends BaseView<SearchGroupPresenter> {

        void showError();
        void showGroups(List<Group> groups);
        void hidePropertiesDialog();
        void showProgress();
        void hideProgress();
        void startGroupChat(Group group);
        void checkAdmin(User user, ImageView adminImage, TextView adminNameText, ImageView badgeImage, TextView userRoleText, TextView rankText, RelativeLayout translationLayout, RelativeLayout moreLayout, Group group);
        void showUserCounts(TextView usersCountQuery, Long usersCount);
        void showReportsAndblockedUsers(ReportsAndBlockedUsers reportsAndBlockedUsers, TextView reportsQuery, TextView blockedQuery, RelativeLayout blockedLayout, RelativeLayout translationLayout);
    }

    /**
     * Besides showing groups, it can move the camera, either to a place search result or to a
     * given camera position, and can switch to a list of groups through showList.
     */
    interface SearchGroupMapView extends BaseView<SearchGroupMapPresenter> {
        void showGroups(List<Group> data);
        void hidePropertiesDialog();
        void showList(List<Group> data);
        void startGroupChat(Group group);
        void animateToPosition(SearchByNameResponse searchByNameResponse);
        void setCameraPosition(CameraPosition cameraPosition);
        void checkAdmin(User user, ImageView adminImage, TextView adminNameText, ImageView badgeImage, TextView userRoleText, TextView rankText, RelativeLayout translationLayout, RelativeLayout moreLayout, Group group);
        void showUserCounts(TextView usersCountQuery, Long usersCount);
        void showReportsAndblockedUsers(ReportsAndBlockedUsers reportsAndBlockedUsers, TextView reportsQuery, TextView blockedQuery, RelativeLayout blockedLayout, RelativeLayout translationLayout);
    }

    /**
     * Shares the dialog, chat start, admin, count and report calls of the other group views, but
     * declares no error or progress calls.
     */
    interface SearchGroupMapListView extends BaseView<SearchGroupMapListPresenter> {
        void hidePropertiesDialog();
        void showGroups(List<Group> data);
        void startGroupChat(Group group);
        void checkAdmin(User user, ImageView adminImage, TextView adminNameText, ImageView badgeImage, TextView userRoleText, TextView rankText, RelativeLayout translationLayout, RelativeLayout moreLayout, Group group);
        void showUserCounts(TextView usersCountQuery, Long usersCount);
        void showReportsAndblockedUsers(ReportsAndBlockedUsers reportsAndBlockedUsers, TextView reportsQuery, TextView blockedQuery, RelativeLayout blockedLayout, RelativeLayout translationLayout);
    }
}
