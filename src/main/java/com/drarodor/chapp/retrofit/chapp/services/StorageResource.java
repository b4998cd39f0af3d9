/*
 * Lazily builds a single StorageAPI from BaseClient and returns that same instance on every later
 * call.
 */
package com.drarodor.chapp.retrofit.chapp.services;

import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.api.StorageAPI;

public class StorageResource {

    private static final Object sInstanceLock = new Object();

    private static StorageAPI sINSTANCE = null;

    public static StorageAPI getInstance() {
        if (sINSTANCE == null) {
            synchronized (sInstanceLock) {
                // Rechecked under the lock, so two threads that both passed the first check do not
                // each create a service.
                if (sINSTANCE == null) {
                    sINSTANCE = BaseClient.getInstance().createService(StorageAPI.class);
                }
            }
        }
        return sINSTANCE;
    }
}
