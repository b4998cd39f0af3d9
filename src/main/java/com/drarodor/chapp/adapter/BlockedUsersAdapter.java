/*
 * Lists blocked users, each row with an Unblock button. Rows are built by the inherited userRow
 * with a round avatar, and taps are reported through BlockedUsersAdapterInterface; changing the
 * list is left to the caller.
 */
package com.drarodor.chapp.adapter;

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
 * Blocked users, each with an unblock button.
 */
public class BlockedUsersAdapter extends UsersAdapter {

    private final BlockedUsersAdapterInterface callback;

    public BlockedUsersAdapter(LayoutInflater inflater, BlockedUsersAdapterInterface callback) {
        super(inflater);
        this.callback = callback;
    }

    /**
     * Replaces the rows.
     */
    public void addUser(List<User> users) {
        setUsers(users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // final lets the click listener capture this position's user; a new listener is set on
        // every bind, so a reused row never reports the previous user.
        final User user = users.get(position);
        View row = userRow(R.layout.row_user, convertView, parent, user,
                new CropCircleTransformation(Glide.get(inflater.getContext()).getBitmapPool()), R.drawable.avatar_user_small);
        Button btnUnblock = (Button) row.findViewById(R.id.btn_action);
        // Set on every bind, so the button shows no matter what the layout or a reused row had
        // before.
        btnUnblock.setVisibility(View.VISIBLE);
        btnUnblock.setText(R.string.unblock);
        btnUnblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reports the tap; the row stays until the caller passes a new list to
                // addUser.
                callback.removeFromBlocked(user);
            }
        });
        return row;
    }

    public interface BlockedUsersAdapterInterface {
        void removeFromBlocked(User user);
    }
}
