/*
 * Retrofit declaration that fetches the country list, placing the language argument into the path
 * URL-encoded.
 */
package com.drarodor.chapp.retrofit.chapp.api;

import com.drarodor.chapp.retrofit.chapp.models.Country;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;

public interface CountryAPI {

    @GET("api/countries/{language}")
    Observable<List<Country>> getCountries(@Path("language") String language);
}
