package com.drarodor.chapp.retrofit.gcm;

/**
 * Body of a legacy FCM send request; GcmRetrofitSingleton, its only user, has no caller.
 */
public class MessageRequest {
}
