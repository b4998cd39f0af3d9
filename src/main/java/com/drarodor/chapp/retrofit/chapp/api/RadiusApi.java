/*
 * Radius searches for users and groups; both POST the same RadiusSearchRequest body and differ
 * only in path and result type.
 */
package com.drarodor.chapp.retrofit.chapp.api;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.models.RadiusSearchRequest;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RadiusApi {

    @POST("api/profiles/radius-search")
    Observable<List<User>> searchUserInRadius(@Body RadiusSearchRequest radiusSearchRequest);

    @POST("api/groups/radius-search")
    Observable<List<Group>> searchGroupInRadius(@Body RadiusSearchRequest radiusSearchRequest);
}
