/*
 * Lazily creates one NominatimAPI proxy from the shared BaseClient, checking for null again inside
 * the lock before creating it.
 */
package com.drarodor.chapp.retrofit.nominatim.services;

import com.drarodor.chapp.retrofit.nominatim.BaseClient;
import com.drarodor.chapp.retrofit.nominatim.api.NominatimAPI;

public class NominatimResources {
    private static final Object sInstanceLock = new Object();
    private static NominatimAPI sINSTANCE = null;

    public static NominatimAPI getInstance(){
        if (sINSTANCE == null) {
            synchronized (sInstanceLock) {
                if (sINSTANCE == null) {
                    // Built from BaseClient's instance, so its base URL is fixed at first use.
                    sINSTANCE = BaseClient.getInstance().createService(NominatimAPI.class);
                }
            }
        }
        return sINSTANCE;
    }


}
