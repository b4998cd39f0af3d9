/*
 * A ListView that ignores requests to become GONE while it holds no items, so an empty list keeps
 * its place in the layout. Any other visibility value, and GONE once the list has items, goes
 * through the normal ListView handling.
 */
package com.drarodor.chapp.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class NoHidingListView extends ListView {
    public NoHidingListView(Context context) {
        super(context);
    }

    public NoHidingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoHidingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NoHidingListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void setVisibility(int visibility) {
        // Don't hide empty list
        if (visibility == View.GONE && getCount() == 0){
            // Returning early keeps whatever visibility the view already had. A GONE request made
            // while empty is dropped, not saved for later.
            return;
        }

        super.setVisibility(visibility);
    }
}
