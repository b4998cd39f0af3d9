/*
 * Lists users with a circular avatar, the nickname and a start-chat button, and passes taps and
 * the row count to a CompassUsersInterface callback. Each row comes from UsersAdapter.userRow;
 * getView then wires the button and the avatar to the user at that position. addUsers swaps in the
 * new list and reports its size, so the callback's count matches the rows shown.
 */
package com.drarodor.chapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bumptech.glide.Glide;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * The users around, each with an avatar (tap: profile), the nickname and a start-chat button.
 */
public class CompassUsersAdapter extends UsersAdapter {

    private final Context context;
    private final CompassUsersInterface callback;

    public CompassUsersAdapter(Context context, LayoutInflater inflater, CompassUsersInterface callback) {
        super(inflater);
        this.context = context;
        this.callback = callback;
    }

    /**
     * Replaces the rows and reports their number.
     */
    public void addUsers(List<User> users) {
        setUsers(users);
        callback.setUsersCount(this.users.size());
    }

    /**
     * Returns the adapter's current list itself. setUsers assigns a new list, so a reference kept
     * by a caller does not reflect later calls to addUsers.
     */
    public List<User> getUsers() {
        return users;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final User user = users.get(position);
        View row = userRow(R.layout.row_user, convertView, parent, user,
                new CropCircleTransformation(Glide.get(context).getBitmapPool()), R.drawable.avatar_user_small);
        Button btnStartChat = (Button) row.findViewById(R.id.btn_action);
        // Visibility and label are set on every bind, whatever the row_user layout's defaults are.
        btnStartChat.setVisibility(View.VISIBLE);
        btnStartChat.setText(R.string.start_chat);
        // A focusable button inside a list row takes focus from the row and stops the list's item
        // clicks, so it is made non-focusable.
        btnStartChat.setFocusable(false);
        // Listeners are replaced on every bind, so a recycled row always calls back with the user
        // now at its position, captured in the final local above.
        btnStartChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onUserStartChatClick(user);
            }
        });
        row.findViewById(R.id.img_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onUserAvatarClick(user);
            }
        });
        return row;
    }

    public interface CompassUsersInterface {
        void onUserAvatarClick(User user);

        void onUserStartChatClick(User user);

        void setUsersCount(int count);
    }
}
