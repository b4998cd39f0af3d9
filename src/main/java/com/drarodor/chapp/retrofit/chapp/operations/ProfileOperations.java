/*
 * Thin RxJava facade over ProfileResource: every method gets the resource singleton, makes one
 * call, subscribes on the io scheduler and delivers on the ui scheduler of SchedulerProvider. Most
 * methods pass their argument through unchanged. Location and push-token updates first wrap their
 * primitive inputs in LocationRequest and FcmRequest bodies. Calls that return no model yield the
 * raw ResponseBody. The class holds no state between calls.
 */
package com.drarodor.chapp.retrofit.chapp.operations;

import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SchedulerProvider;
import com.drarodor.chapp.retrofit.chapp.models.CompassFilter;
import com.drarodor.chapp.retrofit.chapp.models.FcmRequest;
import com.drarodor.chapp.retrofit.chapp.models.FindByPhonesRequest;
import com.drarodor.chapp.retrofit.chapp.models.LocationRequest;
import com.drarodor.chapp.retrofit.chapp.services.ProfileResource;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.ResponseBody;

/**
 * Profile calls. Each runs on io and delivers on ui.
 */
public class ProfileOperations {

    /**
     * Creates the profile on the backend and emits the User the server returns, which may carry
     * fields such as the id that the caller did not set.
     */
    public Observable<User> addProfile(User user) {
        return ProfileResource.getInstance()
                .postProfile(user)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<User> getCurrentUser() {
        return ProfileResource.getInstance()
                .getCurrentUser()
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<User> getUserById(String userId) {
        return ProfileResource.getInstance()
                .getUserById(userId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * Unlike the location and compass updates, this emits the updated User rather than a raw body.
     */
    public Observable<User> updateProfile(User user) {
        return ProfileResource.getInstance()
                .updateProfile(user)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * Latitude and longitude keep this order into LocationRequest; swapping them at a call site
     * would place the user elsewhere without any error.
     */
    public Observable<ResponseBody> updateUserLocation(double lat, double lon) {
        return ProfileResource.getInstance()
                .updateUserLocation(new LocationRequest(lat, lon))
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<CompassFilter> getCompassFilter() {
        return ProfileResource.getInstance()
                .getCompassFilter()
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * Emits only the raw response body, so a caller wanting the stored filter must call
     * getCompassFilter again.
     */
    public Observable<ResponseBody> updateCompassFilter(CompassFilter compassFilter) {
        return ProfileResource.getInstance()
                .updateCompassFilter(compassFilter)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * The query goes unchanged to searchProfileByNameOrEmail; matching rules live on the server.
     */
    public Observable<List<User>> searchUserByNameOrMail(String query) {
        return ProfileResource.getInstance()
                .searchProfileByNameOrEmail(query)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * The request object is forwarded as built by the caller; this method adds no checks.
     */
    public Observable<List<User>> findByPhones(FindByPhonesRequest findByPhonesRequest) {
        return ProfileResource.getInstance()
                .findByPhones(findByPhonesRequest)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * The bare token string is wrapped in an FcmRequest so it is sent as a request body.
     */
    public Observable<ResponseBody> updateUserFcm(String fcmToken) {
        return ProfileResource.getInstance()
                .updateUserFcm(new FcmRequest(fcmToken))
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }
}
