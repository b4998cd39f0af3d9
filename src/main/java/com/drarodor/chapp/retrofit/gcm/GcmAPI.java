/*
 * Retrofit interface that POSTs a JSON MessageRequest to the relative "send" path, sending the
 * caller's token as Authorization.
 */
package com.drarodor.chapp.retrofit.gcm;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface GcmAPI {
    @Headers("Content-Type: application/json")
    @POST("send")
    Call<MessageResponse> sendMessage(@Header("Authorization") String token, @Body MessageRequest body);

}
