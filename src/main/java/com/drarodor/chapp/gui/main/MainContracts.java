/*
 * Declares, one pair per main screen, the View and Presenter interfaces the main section is built
 * from. Each View extends BaseView typed with its own Presenter, and each Presenter extends
 * BasePresenter. View methods push results and progress states to the screen, and presenter
 * methods take user actions and load requests. Several group methods take the caller's TextView,
 * ImageView and RelativeLayout widgets as parameters, so the presenter and view methods that
 * handle one list row carry matching widget lists.
 */
package com.drarodor.chapp.gui.main;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.BasePresenter;
import com.drarodor.chapp.gui.BaseView;
import com.drarodor.chapp.retrofit.chapp.models.GroupChatItem;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatItem;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;

import java.io.File;
import java.util.List;

public interface MainContracts {

    /**
     * AllChatsPresenter.subscribe calls init, which lets the fragment build its pager only once a
     * presenter is attached.
     */
    interface AllChatsView extends BaseView<AllChatsPresenter> {

        void init();

    }

    interface AllChatsPresenter extends BasePresenter {

        /**
         * AllChatsPresenter ignores a null location and otherwise sends only its latitude and
         * longitude.
         */
        void updateLocation(Location location);

    }

    interface ProfileView extends BaseView<ProfilePresenter> {

        void showUser(User user);

        Context getContext();

        void showProggress();

        void hideProgressBar();

        void showError();

        void showAvatar(Uri uri);

        void showSelectImageDialog();

        void startCameraActivity(File photoFile);

        void startImageSelection();

        void showUserSaved();

    }


    /**
     * Offers two image sources, camera and gallery, each with its own request and result method
     * taking the returned Intent. The view's startCameraActivity receives the File the photo is
     * written to.
     */
    interface ProfilePresenter extends BasePresenter {

        void selectImage();

        void cameraRequest(Context context);

        void galleryRequest();

        String getAvatarUrl();

        void onCaptureImageResult(Intent data);

        void onSelectFromGalleryResult(Intent data);

        void updateUser(User user);

        User getUser();



    }

    interface PrivacyView extends BaseView<PrivacyPresenter> {

        void showProgressBar();

        void hideProgressBar();

        void showError();

        Context getContext();

        void showVisibility(User user);

    }

    interface PrivacyPresenter extends BasePresenter {
        /**
         * Takes two independent flags, overall visibility and location-only visibility, in a
         * single call.
         */
        void setUserVisibility(boolean isVisible, boolean showOnlyLocation);
    }

    interface InfoHelpView extends BaseView<InfoHelpPresenter> {

        void loadInfoHelp();

    }

    interface InfoHelpPresenter extends BasePresenter {

    }

    interface BlockedUsersView extends BaseView<BlockedUsersPresenter> {

        void showProgressBar();

        void hideProgressBar();

        void showUsers(List<User> users);

        Context getContext();


    }

    interface BlockedUsersPresenter extends BasePresenter {

        void removeUserFromBlocked(User user);

    }

    interface CompassView extends BaseView<CompassPresenter> {

        void showUsers(List<User> users);

        void showCountry(String country);

        void showCity(String city);

        void startChat(User user, PrivateChatResponse chat);

        Context getContext();


    }

    interface CompassPresenter extends BasePresenter {

        void updateLocation(Location location);

        void findAddress(Location location);

        /**
         * The radius is a boxed Double, so callers may pass null as well as a number.
         */
        void findUsers(Location location, Double radius);

        void addUser(User user);

    }

    interface CompassListView extends BaseView<CompassListPresenter> {

        void showUsers(List<User> users);

        void showLocation(String online, String city);

        void startChat(User user, PrivateChatResponse chat);

    }

    interface CompassListPresenter extends BasePresenter {

        void addUser(User user);

    }

    interface SettingsView extends BaseView<SettingsPresenter> {

    }

    interface SettingsPresenter extends BasePresenter {

    }

    interface GroupsView extends BaseView<GroupsPresenter> {

        void showError();

        void showGroups(List<GroupChatItem> groups);

        /**
         * Receives the count produced by GroupsPresenter.loadUsersCount along with the TextView
         * that was passed to that call.
         */
        void showUserCounts(TextView countUsers, Long count);

        /**
         * Mirrors the widget list of GroupsPresenter.loadAdmin without its imagePath argument,
         * with the resolved User added first.
         */
        void checkAdmin(User user, ImageView groupImageView, TextView txtAdmin, ImageView imageViewUsersCount, TextView txtUsersCount, TextView messages, RelativeLayout reportsLayout, RelativeLayout blockedUserLayout, Group group);

        /**
         * Receives the result of loadReportsAndBlockedUsers together with the same two TextViews
         * and two layouts.
         */
        void showReportsAndblockedUsers(ReportsAndBlockedUsers reports, TextView txtAdmin, TextView msg1, RelativeLayout reportsRel, RelativeLayout blockRel);

        void hidePropertiesDialog();

        void showRefreshing();

        void hideRefreshing();

    }

    interface GroupsPresenter extends BasePresenter {

        void loadGroups();

        /**
         * The TextView is passed in so the count can be written into the row that asked for it.
         */
        void loadUsersCount(String groupId, TextView txtCount);

        void loadAdmin(ImageView groupImageView, String imagePath, TextView txtAdmin, ImageView imageViewUsersCount, TextView txtUsersCount, TextView messages, RelativeLayout reportsLayout, RelativeLayout blockedUserLayout, Group group);

        void loadMessagesCount(TextView txtMessages);

        void loadReportsAndBlockedUsers(TextView txtReports, TextView txtBlockedUser, RelativeLayout reportsLayout, RelativeLayout blockedUserLayout, Group group);

        void removeGroup(Group group);


    }

    interface ChatsView extends BaseView<ChatsPresenter> {

        void showError();

        void showChats(List<PrivateChatItem> chats);

        /**
         * Receives both the user and the chat, so the profile screen can return to that
         * conversation.
         */
        void showUserProfile(User user, PrivateChatResponse chat);

        void showChatRemover();

        void showRefreshing();

        void hideRefreshing();

        void showChatRemovedAndUserBlocked(String userName);


        Context getContext();
    }

    interface ChatsPresenter extends BasePresenter {

        void loadChats();

        void loadUser(PrivateChatResponse chat);

        void removeUser(String toId);

        /**
         * Takes the user name as well as the ids, which matches
         * showChatRemovedAndUserBlocked(String userName) on the view.
         */
        void blockAndRemoveUser(String userId, String userName, String chatId);


    }

    interface GroupsArroundView extends BaseView<GroupsArroundPresenter> {

        /**
         * Unlike the other views, this one supplies a Location to its presenter rather than only
         * receiving data.
         */
        Location getLocation();

        void showNewestGroups(List<Group> groups);

        void showNearestGroups(List<Group> groups);

        void showFeaturedGroup(Group group);

        void startGroupChat(Group group);

        void checkAdmin(User user, ImageView groupImageView, TextView txtAdmin, ImageView imageViewUsersCount, TextView txtUsersCount, TextView messages, RelativeLayout reportsLayout, RelativeLayout blockedUserLayout, Group group);

        void showUserCounts(TextView countUsers, Long count);

        void showReportsAndblockedUsers(ReportsAndBlockedUsers reports, TextView txtAdmin, TextView msg1, RelativeLayout reportsRel, RelativeLayout blockRel);

        void hidePropertiesDialog();
    }

    interface GroupsArroundPresenter extends BasePresenter {

        void loadNearestGroups();

        /**
         * Returns the featured group directly, while the view also has showFeaturedGroup for
         * pushing one.
         */
        Group getFeaturedGroup();

        void loadUsersCount(String groupId, TextView txtCount);

        void loadAdmin(ImageView groupImageView, String imagePath, TextView txtAdmin, ImageView imageViewUsersCount, TextView txtUsersCount, TextView messages, RelativeLayout reportsLayout, RelativeLayout blockedUserLayout, Group group);

        void loadMessagesCount(TextView txtMessages);

        void loadReportsAndBlockedUsers(TextView txtReports, TextView txtBlockedUser, RelativeLayout reportsLayout, RelativeLayout blockedUserLayout, Group group);

        void removeGroup(Group group);

        void addGroup(Group group);


    }
}
