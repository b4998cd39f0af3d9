/*
 * Callbacks that MyDisposableObserver calls for HTTP 404 errors and NullPointerExceptions.
 */
package com.drarodor.chapp.Utils;

import retrofit2.HttpException;

public interface MyDisposableObserverInterface {
    void on404(HttpException e);
    void onNullPointer(NullPointerException e);
}
