/*
 * Adapts BlockedUserResource for presenters. add and remove wrap the two ids in a
 * BlockedUserRequest body. The list call takes no id at all. Each method returns the Observable
 * with its schedulers set and leaves subscribing and errors to the caller.
 */
package com.drarodor.chapp.retrofit.chapp.operations;

import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SchedulerProvider;
import com.drarodor.chapp.retrofit.chapp.models.BlockedUserRequest;
import com.drarodor.chapp.retrofit.chapp.services.BlockedUserResource;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.ResponseBody;

/**
 * The current user's blocked users. Each call runs on io and delivers on ui.
 */
public class BlockedUserOperations {

    public Observable<List<User>> getBlockedUsers() {
        return BlockedUserResource.getInstance()
                .getBlockedUsers()
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<ResponseBody> addBlockedUser(String blockedUserId, String userId) {
        // Order matters: blockedUserId comes first, then the blocking userId, as the
        // BlockedUserRequest constructor expects.
        return BlockedUserResource.getInstance()
                .addBlockedUser(new BlockedUserRequest(blockedUserId, userId))
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<ResponseBody> removeBlockedUser(String blockedUserId, String userId) {
        // Removal sends the same body as addition, through deleteBlockedUser.
        return BlockedUserResource.getInstance()
                .deleteBlockedUser(new BlockedUserRequest(blockedUserId, userId))
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }
}
