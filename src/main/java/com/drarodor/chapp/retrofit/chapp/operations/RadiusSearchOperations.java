/*
 * Runs radius searches for groups or for users through the radius API. Both methods take the same
 * request type and differ only in the endpoint they call and the type of list they return.
 */
package com.drarodor.chapp.retrofit.chapp.operations;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SchedulerProvider;
import com.drarodor.chapp.retrofit.chapp.models.RadiusSearchRequest;
import com.drarodor.chapp.retrofit.chapp.services.RadiusSearchResource;

import io.reactivex.Observable;

import java.util.List;

public class RadiusSearchOperations {
    /**
     * The request runs on the io scheduler and the group list reaches subscribers on the ui
     * scheduler, the same as for the user search below.
     */
    public Observable<List<Group>> searchGroupInRadius(RadiusSearchRequest searchRequest) {
        return RadiusSearchResource.getInstance()
                .searchGroupInRadius(searchRequest)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<List<User>> searchUserInRadius(RadiusSearchRequest searchRequest) {
        return RadiusSearchResource.getInstance()
                .searchUserInRadius(searchRequest)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }
}
