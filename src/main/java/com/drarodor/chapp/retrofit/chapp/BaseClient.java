/*
 * Creates the backend ApiClient once per process and shares it. Its base URL comes from
 * getBaseUrl. Its OkHttp builder gets two interceptors: one adds the token header, then one logs
 * each call. getStorageUrl builds file URLs from the same base URL, so API calls and file loads
 * use one host.
 */
package com.drarodor.chapp.retrofit.chapp;

import com.drarodor.chapp.retrofit.ApiClient;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The backend client. Every request carries the current AccessToken as X-Authorization-Firebase;
 * Glide loads storage files through the same OkHttp client.
 */
public class BaseClient {

    /**
     * Guards the first creation, so two threads cannot each build a client.
     */
    private static final Object sInstanceLock = new Object();

    /**
     * Null until the first getInstance call; nothing resets it afterwards.
     */
    private static ApiClient sINSTANCE = null;

    /**
     * The backend's base URL, ending in "/", from the system property chapp.api.url.
     */
    static String getBaseUrl() {
        // Read on every call. A property set after getInstance still changes getStorageUrl, but
        // not the base URL already given to the client.
        return System.getProperty("chapp.api.url", "http://localhost:8080/");
    }

    /**
     * Prefix of a stored file: getStorageUrl() + id is GET api/storage/{id}.
     */
    public static String getStorageUrl() {
        return getBaseUrl() + "api/storage/";
    }

    public static ApiClient getInstance() {
        // Checks twice, taking the lock only while no instance exists yet.
        if (sINSTANCE == null) {
            synchronized (sInstanceLock) {
                if (sINSTANCE == null) {

                    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

                    sINSTANCE = new ApiClient();
                    // Retrofit is built later, on the first createService. All builder settings
                    // must be in place before that call.
                    sINSTANCE.getAdapterBuilder()
                            .baseUrl(getBaseUrl());

                    // Interceptors run in the order added: the header is set first, then BASIC
                    // logging records the request and response lines.
                    sINSTANCE.getOkBuilder()
                            .addInterceptor(new Interceptor() {
                                @Override
                                public Response intercept(Chain chain) throws IOException {
                                    // Read on each request, so a token stored later in AccessToken
                                    // applies to the next call without rebuilding the client.
                                    String token = AccessToken.INSTANCE.getToken();
                                    Request request = chain.request();
                                    // With no token yet, the request goes out as it was, without
                                    // the header.
                                    if (token != null) {
                                        // header() replaces any existing value instead of adding a
                                        // second header.
                                        request = request.newBuilder()
                                                .header("X-Authorization-Firebase", token)
                                                .build();
                                    }
                                    return chain.proceed(request);
                                }
                            })
                            .addInterceptor(loggingInterceptor);
                }
            }
        }
        return sINSTANCE;
    }
}
