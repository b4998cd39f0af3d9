/*
 * Wraps the shared Nominatim service with fixed query settings and threading: each call runs its
 * request on the IO scheduler and delivers results on the UI scheduler.
 */
package com.drarodor.chapp.retrofit.nominatim.operations;

import com.drarodor.chapp.Utils.SchedulerProvider;
import com.drarodor.chapp.retrofit.nominatim.models.ReverseSearchResponse;
import com.drarodor.chapp.retrofit.nominatim.models.SearchByNameResponse;
import com.drarodor.chapp.retrofit.nominatim.services.NominatimResources;

import io.reactivex.Observable;

import java.util.List;
import java.util.Locale;

public class NominatimOperations {

    /**
     * Asks for JSON and only the single best match, named in the device's default language, for
     * example "en".
     */
    public Observable<List<SearchByNameResponse>> searchByName(String searchText){
        return NominatimResources.getInstance()
                .searchByName(searchText,"json",1, Locale.getDefault().getLanguage())
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<ReverseSearchResponse> reversSearch(Double lat, Double lon){
        // Zoom 19 is sent; a null coordinate becomes the text "null" through String.valueOf.
        return NominatimResources.getInstance()
                .searchReverse("contact@geoproxy.example", String.valueOf(lat),String.valueOf(lon),"json","19", Locale.getDefault().getLanguage())
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

}
