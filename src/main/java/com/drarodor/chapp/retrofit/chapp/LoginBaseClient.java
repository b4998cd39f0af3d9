/*
 * Creates, once, a second ApiClient on the same base URL as BaseClient. It has only BASIC logging,
 * so its requests never get the token header. It uses the same double-checked lock as BaseClient.
 */
package com.drarodor.chapp.retrofit.chapp;

import com.drarodor.chapp.retrofit.ApiClient;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The backend client for calls made before sign-in completes: no authorization header.
 */
public class LoginBaseClient {

    private static final Object sInstanceLock = new Object();

    private static ApiClient sINSTANCE = null;

    public static ApiClient getInstance() {
        if (sINSTANCE == null) {
            synchronized (sInstanceLock) {
                if (sINSTANCE == null) {

                    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

                    sINSTANCE = new ApiClient();
                    // Reads the base URL once, when the client is created; a later change to the
                    // property does not reach this client.
                    sINSTANCE.getAdapterBuilder()
                            .baseUrl(BaseClient.getBaseUrl());

                    sINSTANCE.getOkBuilder()
                            .addInterceptor(loggingInterceptor);
                }
            }
        }
        return sINSTANCE;
    }
}
