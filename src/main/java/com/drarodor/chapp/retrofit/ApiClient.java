package com.drarodor.chapp.retrofit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

/**
 * Holds the Retrofit and OkHttp builders of one backend. Callers set the base URL and add
 * interceptors after construction, so Retrofit is built on the first createService.
 */
public class ApiClient {

    private final Retrofit.Builder adapterBuilder;
    private final OkHttpClient.Builder okBuilder;
    private Retrofit retrofit;

    public ApiClient() {
        okBuilder = new OkHttpClient.Builder();
        adapterBuilder = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
    }

    public Retrofit.Builder getAdapterBuilder() {
        return adapterBuilder;
    }

    public OkHttpClient.Builder getOkBuilder() {
        return okBuilder;
    }

    public synchronized <S> S createService(Class<S> serviceClass) {
        if (retrofit == null) {
            retrofit = adapterBuilder.client(okBuilder.build()).build();
        }
        return retrofit.create(serviceClass);
    }
}
