/*
 * Lazily builds a single ProfileAPI from BaseClient and returns that same instance on every later
 * call.
 */
package com.drarodor.chapp.retrofit.chapp.services;

import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.api.ProfileAPI;

public class ProfileResource {
    private static final Object sInstanceLock = new Object();

    private static ProfileAPI sINSTANCE = null;

    public static ProfileAPI getInstance() {
        if (sINSTANCE == null) {
            synchronized (sInstanceLock) {
                // Rechecked under the lock, so two threads that both passed the first check do not
                // each create a service.
                if (sINSTANCE == null) {
                    sINSTANCE = BaseClient.getInstance().createService(ProfileAPI.class);
                }
            }
        }
        return sINSTANCE;
    }
}
