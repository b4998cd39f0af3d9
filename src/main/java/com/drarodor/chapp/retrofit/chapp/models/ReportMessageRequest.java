package com.drarodor.chapp.retrofit.chapp.models;

/**
 * Request body naming the group message that is reported.
 */
public class ReportMessageRequest {
    private String messageId;

    public ReportMessageRequest(String messageId) {
        this.messageId = messageId;
    }
}
