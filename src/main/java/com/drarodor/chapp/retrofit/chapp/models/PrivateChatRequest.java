/*
 * Wraps the id of one chat partner, and since there is no no-argument constructor, each instance
 * needs the id when it is built.
 */
package com.drarodor.chapp.retrofit.chapp.models;

public class PrivateChatRequest {
    private String chatPartnerId;

    public PrivateChatRequest(String chatPartnerId) {
        this.chatPartnerId = chatPartnerId;
    }

    public String getChatPartnerId() {
        return chatPartnerId;
    }

    public void setChatPartnerId(String chatPartnerId) {
        this.chatPartnerId = chatPartnerId;
    }
}
