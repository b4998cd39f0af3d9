package com.drarodor.chapp.retrofit.gcm;

/**
 * Answer to a legacy FCM send request; GcmRetrofitSingleton, its only user, has no caller.
 */
public class MessageResponse {
}
