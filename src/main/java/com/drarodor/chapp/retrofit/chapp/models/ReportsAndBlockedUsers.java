/*
 * Bundles reported group messages with blocked users as two lists. The constructor and setters
 * keep the very list objects passed in, so later changes made to those lists elsewhere show
 * through the getters, and nothing rejects null.
 */
package com.drarodor.chapp.retrofit.chapp.models;

import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.User;

import java.util.List;

public class ReportsAndBlockedUsers {
    private List<GroupMessage> reports;
    private List<User> blockedUsers;

    public ReportsAndBlockedUsers(List<GroupMessage> reports, List<User> blockedUsers) {
        this.reports = reports;
        this.blockedUsers = blockedUsers;
    }

    public List<GroupMessage> getReports() {
        return reports;
    }

    public void setReports(List<GroupMessage> reports) {
        this.reports = reports;
    }

    public List<User> getBlockedUsers() {
        return blockedUsers;
    }

    public void setBlockedUsers(List<User> blockedUsers) {
        this.blockedUsers = blockedUsers;
    }
}
