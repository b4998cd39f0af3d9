/*
 * Fetches the countries for a language through the country API. The request runs on the io
 * scheduler and the list reaches subscribers on the ui scheduler, both taken from
 * SchedulerProvider.
 */
package com.drarodor.chapp.retrofit.chapp.operations;

import com.drarodor.chapp.Utils.SchedulerProvider;
import com.drarodor.chapp.retrofit.chapp.models.Country;
import com.drarodor.chapp.retrofit.chapp.services.CountryResource;

import io.reactivex.Observable;

import java.util.List;

public class CountryOperations {
    public Observable<List<Country>> getCountries(String language) {
        return CountryResource.getInstance()
                .getCountries(language)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }
}
