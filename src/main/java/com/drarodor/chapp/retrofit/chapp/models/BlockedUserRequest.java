package com.drarodor.chapp.retrofit.chapp.models;

/**
 * Request body naming the user who blocks (userId) and the one who is blocked.
 */
public class BlockedUserRequest {
    private String blockedUserId;
    private String userId;

    public BlockedUserRequest(String blockedUserId, String userId) {
        this.blockedUserId = blockedUserId;
        this.userId = userId;
    }
}
