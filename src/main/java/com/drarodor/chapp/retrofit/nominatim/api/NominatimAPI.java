/*
 * Retrofit interface for the Nominatim geocoding service: a forward search by free-text query and
 * a reverse lookup by coordinates, each emitting the decoded response through an RxJava
 * Observable.
 */
package com.drarodor.chapp.retrofit.nominatim.api;

import com.drarodor.chapp.retrofit.nominatim.models.ReverseSearchResponse;
import com.drarodor.chapp.retrofit.nominatim.models.SearchByNameResponse;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NominatimAPI {

    /**
     * Returns a list because a text query can match several places; limit caps how many come back.
     */
    @GET("search")
    Observable<List<SearchByNameResponse>> searchByName(@Query("q") String content,
                                                        @Query("format") String format,
                                                        @Query("limit") int limit,
                                                        @Query("accept-language") String language);

    /**
     * Coordinates and zoom go in as strings, so callers must format them before the call.
     */
    @GET("reverse")
    Observable<ReverseSearchResponse> searchReverse(@Query("email") String email,
                                            @Query("lat") String lat,
                                            @Query("lon") String lon,
                                            @Query("format") String format,
                                            @Query("zoom") String zoom,
                                            @Query("accept-language") String language);

}
