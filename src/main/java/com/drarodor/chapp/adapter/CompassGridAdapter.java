package com.drarodor.chapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.BaseClient;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropSquareTransformation;

/**
 * The users around as grid cells: avatar over nickname.
 */
public class CompassGridAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<User> users = new ArrayList<>();

    public CompassGridAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void addUsers(List<User> users) {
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_compass_grid, parent, false);
        }
        User user = users.get(position);
        ImageView imgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(user.getNickname());
        Glide.with(inflater.getContext()).load(BaseClient.getStorageUrl() + user.getAvatarUrl())
                .placeholder(R.drawable.avatar_user)
                .dontAnimate()
                .bitmapTransform(new CropSquareTransformation(Glide.get(inflater.getContext()).getBitmapPool()))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(imgAvatar);
        return convertView;
    }
}
