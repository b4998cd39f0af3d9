/*
 * Lazily builds a single RadiusApi from BaseClient and returns that same instance on every later
 * call.
 */
package com.drarodor.chapp.retrofit.chapp.services;

import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.api.RadiusApi;

public class RadiusSearchResource {
    private static final Object sInstanceLock = new Object();

    private static RadiusApi sINSTANCE = null;

    public static RadiusApi getInstance() {
        if (sINSTANCE == null) {
            synchronized (sInstanceLock) {
                // Rechecked under the lock, so two threads that both passed the first check do not
                // each create a service.
                if (sINSTANCE == null) {
                    sINSTANCE = BaseClient.getInstance().createService(RadiusApi.class);
                }
            }
        }
        return sINSTANCE;
    }
}
