/*
 * Sends a Firebase token through the device API's signUpDevice call and returns the raw response
 * body. The call runs on the io scheduler and the result is delivered on the ui scheduler.
 */
package com.drarodor.chapp.retrofit.chapp.operations;

import com.drarodor.chapp.Utils.SchedulerProvider;
import com.drarodor.chapp.retrofit.chapp.services.DeviceResource;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

public class DeviceOperations {
    public Observable<ResponseBody> signUp(String firebaseToken) {
        return DeviceResource.getInstance()
                .signUpDevice(firebaseToken)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }
}
