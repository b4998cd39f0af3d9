/*
 * Supplies list rows for an array of category names and maps each row to a category id by adding a
 * fixed offset to its position. The public constructor reads R.array.category with offset -1, so
 * row 0 gets id -1 and shows its own label with the icon hidden. Every later row is labelled and
 * given an icon by Utils.setCategory from its id. Subclasses pass another array and offset through
 * the protected constructor; CreateGroupCategoriesAdapter passes 0, so each position equals its
 * id.
 */
package com.drarodor.chapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarodor.chapp.R;
import com.drarodor.chapp.Utils.Utils;

/**
 * Rows of R.array.category: "all" first, then each category with its icon, so a row's category
 * id is its position minus one.
 */
public class CategoriesAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final String[] categories;
    /**
     * Added to a position to get the category id; a negative result marks a row that has no
     * category.
     */
    private final int firstCategoryId;

    public CategoriesAdapter(LayoutInflater inflater, Context context) {
        this(inflater, context.getResources().getStringArray(R.array.category), -1);
    }

    protected CategoriesAdapter(LayoutInflater inflater, String[] categories, int firstCategoryId) {
        this.inflater = inflater;
        this.categories = categories;
        this.firstCategoryId = firstCategoryId;
    }

    @Override
    public int getCount() {
        return categories.length;
    }

    @Override
    public Object getItem(int position) {
        return categories[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_category, parent, false);
        }
        TextView txtCategory = (TextView) convertView.findViewById(R.id.txt_category);
        ImageView imgCategory = (ImageView) convertView.findViewById(R.id.img_category);
        // Example: with offset -1, position 0 gives -1 and takes its label from the array, while
        // position 3 gives category 2.
        int categoryId = position + firstCategoryId;
        if (categoryId >= 0) {
            // Visibility is set on every bind because a recycled row may come from the "all" row,
            // where the icon was hidden.
            imgCategory.setVisibility(View.VISIBLE);
            Utils.setCategory(txtCategory, imgCategory, categoryId);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            imgCategory.setVisibility(View.INVISIBLE);
            txtCategory.setText(categories[position]);
        }
        return convertView;
    }
}
