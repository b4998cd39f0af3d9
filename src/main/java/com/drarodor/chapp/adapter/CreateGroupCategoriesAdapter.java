package com.drarodor.chapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.drarodor.chapp.R;

/**
 * Rows of R.array.create_group_categories, so a row's position is its category id.
 */
public class CreateGroupCategoriesAdapter extends CategoriesAdapter {

    public CreateGroupCategoriesAdapter(LayoutInflater inflater, Context context) {
        super(inflater, context.getResources().getStringArray(R.array.create_group_categories), 0);
    }
}
