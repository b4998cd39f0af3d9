/*
 * Sends push messages to the Firebase Cloud Messaging HTTP endpoint through Retrofit with Gson
 * conversion. The Retrofit instance and its OkHttp client are built lazily on the first send and
 * then kept in static fields shared by every later call.
 */
package com.drarodor.chapp.retrofit;

import com.drarodor.chapp.retrofit.gcm.GcmAPI;
import com.drarodor.chapp.retrofit.gcm.MessageRequest;
import com.drarodor.chapp.retrofit.gcm.MessageResponse;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GcmRetrofitSingleton {

    private static Retrofit retrofit = null;
    private static OkHttpClient okHttpClient;
    private static GcmAPI gcmAPI;

    /**
     * Relative paths declared in GcmAPI resolve against this base URL, and its trailing slash
     * keeps the fcm segment in the final address.
     */
    static void init() {
        okHttpClient = new OkHttpClient.Builder()
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl("https://fcm.googleapis.com/fcm/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }


    public static Call<MessageResponse> sendGcmMessage(String authorization, MessageRequest messageRequest) {
        if (retrofit == null) {
            init();
        }
        // A new GcmAPI proxy is created on every send; the returned Call is not yet executed, so
        // the caller must execute or enqueue it.
        gcmAPI = retrofit.create(GcmAPI.class);
        return gcmAPI.sendMessage(authorization, messageRequest);
    }


}
