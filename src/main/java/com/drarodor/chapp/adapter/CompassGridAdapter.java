/*
 * Shows users as grid cells, handing each cell to UsersAdapter.userRow with the grid layout, a
 * square crop and the larger avatar placeholder. addUsers replaces the whole set instead of
 * appending to it.
 */
package com.drarodor.chapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;

import java.util.List;

import jp.wasabeef.glide.transformations.CropSquareTransformation;

/**
 * The users around as grid cells: avatar over nickname.
 */
public class CompassGridAdapter extends UsersAdapter {

    public CompassGridAdapter(LayoutInflater inflater) {
        super(inflater);
    }

    public void addUsers(List<User> users) {
        setUsers(users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new square-crop transformation is built on each call and shares Glide's bitmap pool.
        return userRow(R.layout.row_compass_grid, convertView, parent, users.get(position),
                new CropSquareTransformation(Glide.get(inflater.getContext()).getBitmapPool()), R.drawable.avatar_user);
    }
}
