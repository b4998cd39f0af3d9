package com.drarodor.chapp.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.BaseClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Users in a list or a grid; every row shows the user's avatar and nickname.
 */
abstract class UsersAdapter extends BaseAdapter {

    protected final LayoutInflater inflater;
    protected List<User> users = new ArrayList<>();

    UsersAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Replaces the rows with a copy of the list.
     */
    protected void setUsers(List<User> users) {
        this.users = new ArrayList<>(users);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The row for a user, inflated from layout unless convertView is reused, with the nickname
     * and the avatar in the given shape.
     */
    protected View userRow(int layout, View convertView, ViewGroup parent, User user, Transformation<Bitmap> shape, int placeholder) {
        if (convertView == null) {
            convertView = inflater.inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(user.getNickname());
        Glide.with(inflater.getContext()).load(BaseClient.getStorageUrl() + user.getAvatarUrl())
                .placeholder(placeholder)
                .dontAnimate()
                .bitmapTransform(shape)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into((ImageView) convertView.findViewById(R.id.img_avatar));
        return convertView;
    }
}
