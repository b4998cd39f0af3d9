/*
 * Groups the view and presenter contracts for the group chat and private chat screens as nested
 * interfaces. Each view is a BaseView typed by its matching presenter, so setPresenter links the
 * pair. Each presenter gets subscribe and unsubscribe from BasePresenter. The presenters cover
 * media capture, uploads, text messages and lookups, and the views expose show, load and start
 * callbacks. Several group methods pass Android widgets across the contract, so presenter and view
 * exchange concrete views as well as data.
 */
package com.drarodor.chapp.gui.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.User;
import com.drarodor.chapp.adapter.SearchUsersListAdapter;
import com.drarodor.chapp.gui.BasePresenter;
import com.drarodor.chapp.gui.BaseView;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;

import java.io.File;
import java.util.List;

public interface ChatContracts {

    /**
     * Group chat view. getContext and finish are declared here, so the presenter can reach a
     * Context and close the screen through this contract alone.
     */
    interface GroupChatView extends BaseView<GroupChatPresenter> {

        void showError();
        void loadMessages(String firstChildKey);
        void showAudioRecordDialog(File audioFile);
        void showAudioRecordDialog2(File audioFile);
        void clearInputField();
        void addUser(List<User> userList, List<User> groupMemberList, SearchUsersListAdapter searchUsersListAdapter, ProgressBar progressBar);
        void showUserAdded(User user);
        Context getContext();
        void setGroup(Group group);
        void finish();
        void showUser(User user);
        void startCameraIntent(File file);
        void startImageSelectionIntent();
        void showVideoRecordIntent(File file);
        void showUserProfile(User user);
        void showVideoDownloadError();
        void startVideoPlayer(Uri uri);
        void showProgressBar();
        void hideProgressBar();
        /**
         * Its widget parameters match those of the presenter's loadReportsAndBlockedUsers, so the
         * widgets given there can come back here together with the loaded data.
         */
        void showReportsAndblockedUsers(ReportsAndBlockedUsers reportsAndBlockedUsers,
                                        TextView reportsNumberTextView,
                                        TextView blockedUsersTextView,
                                        RelativeLayout reportsLayout,
                                        RelativeLayout blockedUsersLayout);
        void showUserCounts(TextView usersNumberTextView, Long usersNumber);
        void showMessageReported();
        /**
         * Takes the same widgets as the presenter's loadAdmin, but with a User where loadAdmin
         * takes an admin id string.
         */
        void checkAdmin(User user, ImageView avatarImageView, TextView nameTextView, ImageView adminIconImageView, TextView adminTextView, TextView roleTextView, RelativeLayout adminLayout, RelativeLayout exitLayout);
    }

    /**
     * Group chat presenter. getGroupId and getGroup expose the current group to callers.
     */
    interface GroupChatPresenter extends BasePresenter {
        void cameraIntent(Context context);
        void galleryIntent();
        void videoIntent(Context context);
        void audioRequest(Context context);
        void onSelectFromGalleryResult(Intent data);
        void onCaptureImageResult(Intent data);
        void downloadVideo();
        void loadUserShowProfile(String id);
        void deleteGroup();
        void uploadFile(int requestType);
        void sendTextMessage(String textMessage);
        void addUserToGroup(User userToAdd);
        /**
         * Takes the same list, adapter and progress bar types that the view's addUser receives,
         * besides the search string.
         */
        void findUser(String name1, List<User> userListForRemoveSearch, SearchUsersListAdapter searchUsersListAdapter,ProgressBar progressBar);
        String getGroupId();
        Group getGroup();
        void setMediaId(String mediaId);
        void loadReportsAndBlockedUsers(TextView reportsNumberTextView, TextView blockedUsersTextView, RelativeLayout reportsLayout, RelativeLayout blockedUsersLayout);
        void loadMessagesCount(TextView messagesCount);
        void loadUsersCount(String groupId, TextView usersCount);
        void reportMessage(GroupMessage groupMessage);
        void loadUser(String id);
        void loadAdmin(ImageView avatarImageView, String adminId, TextView nameTextView, ImageView adminIconImageView, TextView adminTextView, TextView roleTextView, RelativeLayout adminLayout, RelativeLayout exitLayout);
        void onCaptureVideoResult(Intent data);
    }

    /**
     * Private chat view. Unlike the group view, it starts typing and last-seen listeners and
     * receives the friend together with a separate name string.
     */
    interface PrivateChatView extends BaseView<PrivateChatPresenter> {

        void showError();
        Context getContext();
        void clearInputText();
        void startCameraIntent(File file);
        void startImageSelectionIntent();
        void showVideoRecordIntent(File file);
        void startTypingListener();
        void startLastSeenListener();
        void showFriend(User friend, String friendName);
        void loadMessages(String firstChildKey);
        void startVideoPlayer(Uri uri);
        void showVideoDownloadError();
        void showAudioRecordDialog(File audioFile);
        void showAudioRecordDialog2(File audioFile);
        void showProgressBar();
        void hideProgressBar();
    }

    /**
     * Private chat presenter. As strings it exposes the friend's name and id, the chat id and the
     * current user's id.
     */
    interface PrivateChatPresenter extends BasePresenter {
        void cameraIntent(Context context);
        void galleryIntent();
        void videoIntent(Context context);
        void audioRequest(Context context);
        void onSelectFromGalleryResult(Intent data);
        void onCaptureImageResult(Intent data);
        void downloadVideo();
        void uploadFile(int requestType);
        void sendTextMessage(String textMessage);
        String getFriendName();
        String getFriendId();
        String getChatId();
        String getMyId();
        void setMediaId(String mediaId);
        void updateMyLastSeenTimestamp();
        void onCaptureVideoResult(Intent data);
    }



}
