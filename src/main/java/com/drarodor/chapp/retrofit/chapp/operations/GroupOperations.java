/*
 * Adapts GroupResource for presenters. Each method calls one resource method with its arguments,
 * builds a body only where the resource needs one, and returns the Observable with its schedulers
 * set. Subscribing and error handling stay with the caller. Both message methods go through
 * GroupResource.sendMessage, with the upload part built by MessageParts. Text messages also send
 * the text as a field with type TEXT. File messages send a null text and the given media type.
 */
package com.drarodor.chapp.retrofit.chapp.operations;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SchedulerProvider;
import com.drarodor.chapp.retrofit.chapp.models.GroupCountsInfoResponse;
import com.drarodor.chapp.retrofit.chapp.models.ReportMessageRequest;
import com.drarodor.chapp.retrofit.chapp.services.GroupResource;

import io.reactivex.Observable;

import java.io.File;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Groups, their members, messages, reports and blocked users. Each call runs on io and delivers
 * on ui. Messages are sent with the sender's nickname as their name.
 */
public class GroupOperations {

    public Observable<Group> addGroup(Group group) {
        return GroupResource.getInstance()
                .addGroup(group)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * Calls GroupResource.getGroups and passes no user id.
     */
    public Observable<List<Group>> getUserGroups() {
        return GroupResource.getInstance()
                .getGroups()
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * The name is passed as given; an empty string goes to the backend too.
     */
    public Observable<List<Group>> searchGroup(String name) {
        return GroupResource.getInstance()
                .searchGroup(name)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * The same int GroupsByCategoryActivity reads from its intent, where a missing extra is 0.
     */
    public Observable<List<Group>> searchGroupByCategory(int categoryId) {
        return GroupResource.getInstance()
                .searchGroupByCategory(categoryId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<Group> findGroup(String groupId) {
        return GroupResource.getInstance()
                .findGroup(groupId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<GroupCountsInfoResponse> getGroupCountsInfo(String groupId) {
        return GroupResource.getInstance()
                .getGroupCountsInfo(groupId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<List<User>> getGroupUsers(String groupId) {
        return GroupResource.getInstance()
                .getGroupUsers(groupId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * Calls addCurrentUserToGroup with the group id only, unlike addUserToGroup, which also names
     * a user.
     */
    public Observable<ResponseBody> addGroupToCurrentUser(String groupId) {
        return GroupResource.getInstance()
                .addCurrentUserToGroup(groupId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * Sends only the group id; the user who leaves is not named here.
     */
    public Observable<ResponseBody> deleteCurrentUserFromGroup(String groupId) {
        return GroupResource.getInstance()
                .deleteCurrentUserFromGroup(groupId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * Adds the user named by userId, not necessarily the current one.
     */
    public Observable<ResponseBody> addUserToGroup(String groupId, String userId) {
        return GroupResource.getInstance()
                .addUserToGroup(groupId, userId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<ResponseBody> reportMessage(String groupId, String messageId) {
        // The message id goes in a ReportMessageRequest body; the group id is a separate argument.
        return GroupResource.getInstance()
                .reportMessage(groupId, new ReportMessageRequest(messageId))
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * The reports come back as GroupMessage items, the reported messages themselves.
     */
    public Observable<List<GroupMessage>> getReportsForGroup(String groupId) {
        return GroupResource.getInstance()
                .getReportsForGroup(groupId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<ResponseBody> blockUser(String groupId, String messageId) {
        // Takes a group id and a message id, not a user id, and passes both unchanged to
        // GroupResource.blockUser.
        return GroupResource.getInstance()
                .blockUser(groupId, messageId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<ResponseBody> deleteReportedMessage(String groupId, String messageId) {
        // Both ids are passed unchanged to deleteReportedMessage.
        return GroupResource.getInstance()
                .deleteReportedMessage(groupId, messageId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * Blocked users of one group. BlockedUserOperations.getBlockedUsers is a separate list with no
     * group id.
     */
    public Observable<List<User>> getBlockedUsers(String groupId) {
        return GroupResource.getInstance()
                .getBlockedUsers(groupId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<ResponseBody> deleteBlockedGroupUser(String groupId, String userId) {
        // Names the blocked user by id within the group to lift the block.
        return GroupResource.getInstance()
                .deleteBlockedGroupUser(groupId, userId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<ResponseBody> sendMessage(String text, String groupId, User user) {
        // The text goes twice: as the MessageParts.text part and as the plain text field, with
        // type GroupMessage.TEXT. user must not be null, since its nickname is read here.
        return GroupResource.getInstance()
                .sendMessage(MessageParts.text(text), groupId, text, GroupMessage.TEXT, user.getNickname())
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * mediaType is GroupMessage.AUDIO, VIDEO or IMAGE.
     */
    public Observable<ResponseBody> sendFile(File file, String groupId, User user, int mediaType) {
        // The text field is null for files, and mediaType is passed through as given.
        return GroupResource.getInstance()
                .sendMessage(MessageParts.file(file), groupId, null, mediaType, user.getNickname())
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }
}
