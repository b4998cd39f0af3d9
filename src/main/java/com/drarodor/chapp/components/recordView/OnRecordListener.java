/*
 * Callback interface with four hooks, of which only onFinish receives a value.
 */
package com.drarodor.chapp.components.recordView;

public interface OnRecordListener {
    void onStart();
    void onCancel();
    void onFinish(long recordTime);
    void onLessThanSecond();
}
