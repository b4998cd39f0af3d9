/*
 * Holds a filter made of an age range, a user id and three visibility flags for friends, men and
 * women, as a plain bean read and written through getters and setters. Nothing here checks that
 * minAge is at most maxAge or that userId is set, and each setter just overwrites its field.
 */
package com.drarodor.chapp.retrofit.chapp.models;

public class CompassFilter {

    private int maxAge;
    private int minAge;
    private String userId;
    private boolean visibleFriends;
    private boolean visibleMen;
    private boolean visibleWomen;

    /**
     * Leaves both ages at 0, userId null and every flag false until the setters run.
     */
    public CompassFilter() {
    }

    /**
     * Takes maxAge before minAge, so passing the bounds in reading order swaps them without any
     * error.
     */
    public CompassFilter(int maxAge, int minAge, String userId, boolean visibleFriends, boolean visibleMen, boolean visibleWomen) {
        this.maxAge = maxAge;
        this.minAge = minAge;
        this.userId = userId;
        this.visibleFriends = visibleFriends;
        this.visibleMen = visibleMen;
        this.visibleWomen = visibleWomen;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isVisibleFriends() {
        return visibleFriends;
    }

    public void setVisibleFriends(boolean visibleFriends) {
        this.visibleFriends = visibleFriends;
    }

    public boolean isVisibleMen() {
        return visibleMen;
    }

    public void setVisibleMen(boolean visibleMen) {
        this.visibleMen = visibleMen;
    }

    public boolean isVisibleWomen() {
        return visibleWomen;
    }

    public void setVisibleWomen(boolean visibleWomen) {
        this.visibleWomen = visibleWomen;
    }
}
