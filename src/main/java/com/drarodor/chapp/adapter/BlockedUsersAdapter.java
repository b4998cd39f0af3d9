package com.drarodor.chapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.BaseClient;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Blocked users, each with an unblock button.
 */
public class BlockedUsersAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final BlockedUsersAdapterInterface callback;
    private List<User> users = new ArrayList<>();

    public BlockedUsersAdapter(LayoutInflater inflater, BlockedUsersAdapterInterface callback) {
        this.inflater = inflater;
        this.callback = callback;
    }

    /**
     * Replaces the rows.
     */
    public void addUser(List<User> users) {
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
            convertView = inflater.inflate(R.layout.row_user, parent, false);
        }
        final User user = users.get(position);
        ImageView imgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(user.getNickname());
        Button btnUnblock = (Button) convertView.findViewById(R.id.btn_action);
        btnUnblock.setVisibility(View.VISIBLE);
        btnUnblock.setText(R.string.unblock);
        btnUnblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.removeFromBlocked(user);
            }
        });
        Glide.with(inflater.getContext()).load(BaseClient.getStorageUrl() + user.getAvatarUrl())
                .placeholder(R.drawable.avatar_user_small)
                .dontAnimate()
                .bitmapTransform(new CropCircleTransformation(Glide.get(inflater.getContext()).getBitmapPool()))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(imgAvatar);
        return convertView;
    }

    public interface BlockedUsersAdapterInterface {
        void removeFromBlocked(User user);
    }
}
