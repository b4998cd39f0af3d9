/*
 * Lazily builds one shared ApiClient for Nominatim, setting its Retrofit base URL and adding an
 * OkHttp logging interceptor at BASIC level.
 */
package com.drarodor.chapp.retrofit.nominatim;

import com.drarodor.chapp.retrofit.ApiClient;

import okhttp3.logging.HttpLoggingInterceptor;

public class BaseClient {

    private static final Object sInstanceLock = new Object();

    private static ApiClient sINSTANCE = null;
    /**
     * The nominatim.url system property can override this; it should end with a slash so that
     * relative paths such as search resolve beneath it.
     */
    private static String baseUrl = System.getProperty("nominatim.url", "https://proxy-map.geoproxy.example/nominatim/");


    public static ApiClient getInstance() {
        if (sINSTANCE == null) {
            synchronized (sInstanceLock) {
                // The null check is repeated inside the lock because another thread may have built
                // the client while this one waited.
                if (sINSTANCE == null) {

                    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

                    sINSTANCE = new ApiClient();
                    sINSTANCE.getAdapterBuilder()
                            .baseUrl(baseUrl);

                    sINSTANCE.getOkBuilder()
                            .addInterceptor(loggingInterceptor);

                }
            }
        }
        return sINSTANCE;
    }


}
