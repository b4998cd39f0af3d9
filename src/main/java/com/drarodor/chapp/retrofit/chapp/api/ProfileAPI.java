/*
 * Retrofit declarations for user profiles: creating, reading and updating the current profile,
 * looking others up by id, search text or phone numbers, and storing the current user's location,
 * radius filter and FCM token.
 */
package com.drarodor.chapp.retrofit.chapp.api;

import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.models.CompassFilter;
import com.drarodor.chapp.retrofit.chapp.models.FcmRequest;
import com.drarodor.chapp.retrofit.chapp.models.FindByPhonesRequest;
import com.drarodor.chapp.retrofit.chapp.models.LocationRequest;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ProfileAPI {

    /**
     * The explicit public modifiers change nothing, since every interface method is public anyway.
     */
    @POST("api/profiles")
    public Observable<User> postProfile(@Body User profile);

    @GET("api/profiles/{profileId}")
    public Observable<User> getUserById(@Path("profileId") String profileId);

    @GET("api/profiles/current-user")
    public Observable<User> getCurrentUser();

    @PUT("api/profiles/current-user")
    public Observable<User> updateProfile(@Body User profile);

    @PUT("api/profiles/current-user/location")
    Observable<ResponseBody> updateUserLocation(@Body LocationRequest locationRequest);

    @GET("api/profiles/current-user/radius-filter")
    Observable<CompassFilter> getCompassFilter();

    @PUT("api/profiles/current-user/radius-filter")
    Observable<ResponseBody> updateCompassFilter(@Body CompassFilter compassFilter);

    /**
     * Shares api/profiles with postProfile; the HTTP method alone selects search versus creation.
     */
    @GET("api/profiles")
    Observable<List<User>> searchProfileByNameOrEmail(@Query("search") String query);

    /**
     * A POST carries the phone list in the body rather than in the URL.
     */
    @POST("api/profiles/phones")
    Observable<List<User>> findByPhones(@Body FindByPhonesRequest findByPhonesRequest);

    @PUT("api/profiles/current-user/fcm")
    Observable<ResponseBody> updateUserFcm(@Body FcmRequest fcmRequest);
}
