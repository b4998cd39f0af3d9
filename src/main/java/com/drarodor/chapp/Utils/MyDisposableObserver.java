/*
 * Base RxJava observer that handles errors in a uniform way. An HTTP 404 goes to on404, a
 * NullPointerException goes to onNullPointer, and every other error, including other HTTP codes,
 * shows its message in a short toast on the stored context. Subclasses supply onNext, onComplete
 * and both callbacks.
 */
package com.drarodor.chapp.Utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import io.reactivex.observers.DisposableObserver;

import retrofit2.HttpException;

public abstract class MyDisposableObserver<T> extends DisposableObserver<T> implements MyDisposableObserverInterface {
    Context context;

    public MyDisposableObserver(Context context) {
        this.context = context;
    }

    /**
     * Toasts need a thread with a Looper, so errors should be observed on one such as the main
     * thread.
     */
    @Override
    public void onError(Throwable e) {
        Log.e(getClass().getName(), e.toString());

        if (e instanceof HttpException) {

            switch (((HttpException) e).code()){
                case 404: {
                on404((HttpException) e);
                    break;
                }
                default: {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (e instanceof NullPointerException) {
            onNullPointer((NullPointerException) e);
        } else {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
