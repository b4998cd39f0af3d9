/*
 * Lazily builds a single BlockedUserAPI from BaseClient and returns that same instance to every
 * caller afterwards.
 */
package com.drarodor.chapp.retrofit.chapp.services;

import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.api.BlockedUserAPI;

public class BlockedUserResource {
    private static final Object sInstanceLock = new Object();

    private static BlockedUserAPI sINSTANCE = null;

    public static BlockedUserAPI getInstance() {
        if (sINSTANCE == null) {
            synchronized (sInstanceLock) {
                // Rechecked under the lock, so two threads that both saw null do not each create a
                // service.
                if (sINSTANCE == null) {
                    sINSTANCE = BaseClient.getInstance().createService(BlockedUserAPI.class);
                }
            }
        }
        return sINSTANCE;
    }
}
