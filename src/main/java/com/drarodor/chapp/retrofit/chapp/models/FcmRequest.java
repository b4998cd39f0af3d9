package com.drarodor.chapp.retrofit.chapp.models;

/**
 * Request body carrying the device's push token.
 */
public class FcmRequest {
    private String fcmToken;

    public FcmRequest(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
