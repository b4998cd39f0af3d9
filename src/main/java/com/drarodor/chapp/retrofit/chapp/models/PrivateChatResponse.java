package com.drarodor.chapp.retrofit.chapp.models;

/**
 * A private chat of the current user. chatId is "idA-idB"; the unread count may be absent (null).
 */
public class PrivateChatResponse {
    private String chatId;
    private String chatPartnerId;
    private String chatPartnerName;
    private String chatPartnerAvatarId;
    private Integer numberOfUnreadMessages;

    public String getChatId() {
        return chatId;
    }

    public String getChatPartnerId() {
        return chatPartnerId;
    }

    public String getChatPartnerName() {
        return chatPartnerName;
    }

    public String getChatPartnerAvatarId() {
        return chatPartnerAvatarId;
    }

    public Integer getNumberOfUnreadMessages() {
        return numberOfUnreadMessages;
    }

    public void setNumberOfUnreadMessages(Integer numberOfUnreadMessages) {
        this.numberOfUnreadMessages = numberOfUnreadMessages;
    }
}
