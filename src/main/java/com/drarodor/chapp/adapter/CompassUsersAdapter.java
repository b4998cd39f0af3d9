package com.drarodor.chapp.adapter;

import android.content.Context;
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
 * The users around, each with an avatar (tap: profile), the nickname and a start-chat button.
 */
public class CompassUsersAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final CompassUsersInterface callback;
    private List<User> users = new ArrayList<>();

    public CompassUsersAdapter(Context context, LayoutInflater inflater, CompassUsersInterface callback) {
        this.context = context;
        this.inflater = inflater;
        this.callback = callback;
    }

    /**
     * Replaces the rows and reports their number.
     */
    public void addUsers(List<User> users) {
        this.users = new ArrayList<>(users);
        notifyDataSetChanged();
        callback.setUsersCount(this.users.size());
    }

    public List<User> getUsers() {
        return users;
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
        Button btnStartChat = (Button) convertView.findViewById(R.id.btn_action);
        btnStartChat.setVisibility(View.VISIBLE);
        btnStartChat.setText(R.string.start_chat);
        btnStartChat.setFocusable(false);
        btnStartChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onUserStartChatClick(user);
            }
        });
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onUserAvatarClick(user);
            }
        });
        Glide.with(context).load(BaseClient.getStorageUrl() + user.getAvatarUrl())
                .placeholder(R.drawable.avatar_user_small)
                .dontAnimate()
                .bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(imgAvatar);
        return convertView;
    }

    public interface CompassUsersInterface {
        void onUserAvatarClick(User user);

        void onUserStartChatClick(User user);

        void setUsersCount(int count);
    }
}
