/*
 * Lazily builds a single DeviceAPI from LoginBaseClient rather than BaseClient and hands every
 * caller that same instance.
 */
package com.drarodor.chapp.retrofit.chapp.services;

import com.drarodor.chapp.retrofit.chapp.LoginBaseClient;
import com.drarodor.chapp.retrofit.chapp.api.DeviceAPI;

public class DeviceResource {
    private static final Object sInstanceLock = new Object();

    private static DeviceAPI sINSTANCE = null;

    public static DeviceAPI getInstance() {
        if (sINSTANCE == null) {
            synchronized (sInstanceLock) {
                // The second check, made under the lock, keeps racing first calls from creating
                // two services.
                if (sINSTANCE == null) {
                    sINSTANCE = LoginBaseClient.getInstance().createService(DeviceAPI.class);
                }
            }
        }
        return sINSTANCE;
    }
}
