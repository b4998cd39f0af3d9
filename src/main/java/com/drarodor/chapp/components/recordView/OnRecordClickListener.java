/*
 * Single-method callback that receives the clicked View, like a click listener.
 */
package com.drarodor.chapp.components.recordView;

import android.view.View;

public interface OnRecordClickListener {
    void onClick(View v);
}
