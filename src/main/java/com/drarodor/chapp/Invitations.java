/*
 * A bean holding two id strings, one for invited ids and one for request ids. It has an empty
 * constructor and getters and setters, so it can be filled field by field.
 */
package com.drarodor.chapp;

public class Invitations {

    /**
     * Each set of ids is kept as one String; this class neither splits nor validates it.
     */
    private String invitedIds, requestsIds;

    public Invitations() {
    }

    public Invitations(String invitedIds, String requestsIds) {
        this.invitedIds = invitedIds;
        this.requestsIds = requestsIds;
    }

    public String getInvitedIds() {
        return invitedIds;
    }

    public void setInvitedIds(String invitedIds) {
        this.invitedIds = invitedIds;
    }

    public String getRequestsIds() {
        return requestsIds;
    }

    public void setRequestsIds(String requestsIds) {
        this.requestsIds = requestsIds;
    }
}
