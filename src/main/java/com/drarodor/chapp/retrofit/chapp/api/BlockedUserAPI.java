/*
 * Retrofit declarations for listing, adding and removing the users blocked by the current user,
 * with each change identified by a BlockedUserRequest body.
 */
package com.drarodor.chapp.retrofit.chapp.api;

import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.models.BlockedUserRequest;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;

public interface BlockedUserAPI {

    @GET("api/blocked-users/current-user")
    Observable<List<User>> getBlockedUsers();

    @POST("api/blocked-users")
    Observable<ResponseBody> addBlockedUser(@Body BlockedUserRequest blockedUserRequest);

    @HTTP(method = "DELETE", path = "api/blocked-users", hasBody = true)
    Observable<ResponseBody> deleteBlockedUser(@Body BlockedUserRequest blockedUserRequest);
}
