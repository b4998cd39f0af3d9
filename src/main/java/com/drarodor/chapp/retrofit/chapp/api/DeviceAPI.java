/*
 * Registers the device with the backend, sending the Firebase token as an HTTP header rather than
 * a body.
 */
package com.drarodor.chapp.retrofit.chapp.api;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.Header;
import retrofit2.http.POST;

public interface DeviceAPI {

    @POST("api/user-device/signup")
    Observable<ResponseBody> signUpDevice(@Header("firebaseToken") String firebaseToken);
}
