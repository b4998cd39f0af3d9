/*
 * Carries three counts for a group: its users, its blocked users and indecent admin requests. Each
 * is a boxed Long, so any of them can be null, and a caller that unboxes one must check it first.
 */
package com.drarodor.chapp.retrofit.chapp.models;

public class GroupCountsInfoResponse {
    private Long numberOfUsers;
    private Long numberOfBlockedUsers;
    /**
     * Keeps its capitalized name, and the accessors reach it without this. because their parameter
     * is spelled in lower case.
     */
    private Long IndecentAdminRequests;

    /**
     * Leaves all three counts null.
     */
    public GroupCountsInfoResponse() {
    }

    public GroupCountsInfoResponse(Long numberOfUsers, Long numberOfBlockedUsers, Long indecentAdminRequests) {
        this.numberOfUsers = numberOfUsers;
        this.numberOfBlockedUsers = numberOfBlockedUsers;
        IndecentAdminRequests = indecentAdminRequests;
    }

    public Long getNumberOfUsers() {
        return numberOfUsers;
    }

    public void setNumberOfUsers(Long numberOfUsers) {
        this.numberOfUsers = numberOfUsers;
    }

    public Long getNumberOfBlockedUsers() {
        return numberOfBlockedUsers;
    }

    public void setNumberOfBlockedUsers(Long numberOfBlockedUsers) {
        this.numberOfBlockedUsers = numberOfBlockedUsers;
    }

    public Long getIndecentAdminRequests() {
        return IndecentAdminRequests;
    }

    public void setIndecentAdminRequests(Long indecentAdminRequests) {
        IndecentAdminRequests = indecentAdminRequests;
    }
}
