package com.drarodor.chapp.Utils;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A spinner adapter whose closed view and drop-down rows both use the given row layout.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    public CustomSpinnerAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        setDropDownViewResource(resource);
    }
}
