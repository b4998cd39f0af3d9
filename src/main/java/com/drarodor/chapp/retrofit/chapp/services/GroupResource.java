/*
 * Lazily builds a single GroupAPI from BaseClient and returns that same instance on every call.
 */
package com.drarodor.chapp.retrofit.chapp.services;

import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.api.GroupAPI;

public class GroupResource {
    private static final Object sInstanceLock = new Object();

    private static GroupAPI sINSTANCE = null;

    public static GroupAPI getInstance() {
        if (sINSTANCE == null) {
            synchronized (sInstanceLock) {
                // Rechecked under the lock, so two threads that both passed the first check do not
                // each create a service.
                if (sINSTANCE == null) {
                    sINSTANCE = BaseClient.getInstance().createService(GroupAPI.class);
                }
            }
        }
        return sINSTANCE;
    }
}
