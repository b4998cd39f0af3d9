/*
 * Shows users as rows inflated from row_user, each with a round avatar and a nickname. addUsers
 * replaces the whole backing list and redraws it. For each row, onBindViewHolder reads the user at
 * that position, sets a click listener that hands that user to the callback, and has Glide load
 * the avatar from the storage URL. The same inflater gives both the row views and the context
 * Glide loads with.
 */
package com.drarodor.chapp.gui.lists.users;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * A group's members: avatar and nickname; a tap shows the member's profile.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {

    /**
     * Used to inflate rows and as Glide's context, so it must come from a live Context.
     */
    private final LayoutInflater inflater;
    private final UsersListAdapterInterface callback;
    /**
     * Owned by the adapter. addUsers copies the caller's items into it, so later changes to the
     * caller's list only show after the next addUsers.
     */
    private final List<User> users = new ArrayList<>();

    public UserListAdapter(LayoutInflater inflater, UsersListAdapterInterface callback) {
        this.inflater = inflater;
        this.callback = callback;
    }

    public void addUsers(List<User> users) {
        // Clearing first makes each call a replacement, not an append. notifyDataSetChanged then
        // redraws every row, since no finer change is reported.
        this.users.clear();
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(inflater.inflate(R.layout.row_user, parent, false));
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        final User user = users.get(position);
        holder.txtName.setText(user.getNickname());
        // A new listener on each bind captures this position's user, so a recycled row reports the
        // user it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showProfile(user);
            }
        });
        // The URL is the storage prefix plus the user's avatar id, so an id "abc" loads prefix +
        // "abc". dontAnimate drops the crossfade from the placeholder. RESULT caches the
        // circle-cropped bitmap on disk, not the source.
        Glide.with(inflater.getContext()).load(BaseClient.getStorageUrl() + user.getAvatarUrl())
                .placeholder(R.drawable.avatar_user_small)
                .dontAnimate()
                .bitmapTransform(new CropCircleTransformation(Glide.get(inflater.getContext()).getBitmapPool()))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.imgAvatar);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgAvatar;
        final TextView txtName;

        UserViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder, not on every bind.
            imgAvatar = (ImageView) itemView.findViewById(R.id.img_avatar);
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
        }
    }

    /**
     * Implemented by the screen that hosts the list. showProfile runs on a row tap with that row's
     * user.
     */
    public interface UsersListAdapterInterface {
        void showProfile(User user);
    }
}
