/*
 * Lazily builds a single CountryAPI from LoginBaseClient rather than BaseClient and hands every
 * caller that same instance.
 */
package com.drarodor.chapp.retrofit.chapp.services;

import com.drarodor.chapp.retrofit.chapp.LoginBaseClient;
import com.drarodor.chapp.retrofit.chapp.api.CountryAPI;

public class CountryResource {
    private static final Object sInstanceLock = new Object();

    private static CountryAPI sINSTANCE = null;

    public static CountryAPI getInstance() {
        if (sINSTANCE == null) {
            synchronized (sInstanceLock) {
                // The second check, made under the lock, keeps racing first calls from creating
                // two services.
                if (sINSTANCE == null) {
                    sINSTANCE = LoginBaseClient.getInstance().createService(CountryAPI.class);
                }
            }
        }
        return sINSTANCE;
    }
}
