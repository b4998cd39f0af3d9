/*
 * Shows user search results as rows of a circular avatar and a nickname, in the order passed to
 * updateUsers. updateUsers copies the results into the adapter's own list and refreshes the view.
 * Rows are recycled through a Holder kept in the view's tag. On each bind the avatar's tap is
 * forwarded to the callback with that row's user, and Glide loads the avatar from the storage URL
 * joined with the user's avatar path.
 */
package com.drarodor.chapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.BaseClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Search results for users, with a circular avatar and the nickname, in the order given.
 */
public class SearchUsersListAdapter extends BaseAdapter {
    /**
     * The same list instance is kept throughout; updateUsers clears and refills it, so getCount
     * and getItem always read the latest results.
     */
    private List<User> users;
    private Context context;
    private Activity activity;
    private SearchUsersAdapterInterface callback;

    public SearchUsersListAdapter(Context context, Activity activity, SearchUsersAdapterInterface callback) {
        this.context = context;
        // Starts empty, so getCount is 0 until the first update.
        users = new ArrayList<>();
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Copies the given results, replacing earlier ones.
     */
    public void updateUsers(List<User> users) {
        this.users.clear();
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Holder holder;
        final User user = users.get(i);

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_search_user, null);
            holder = new Holder();
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.imgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
            // The lock icon is hidden once, when the row is created. Recycled rows were all
            // created here, so they stay hidden.
            convertView.findViewById(R.id.img_lock).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // A new listener is set on every bind and captures the user now at this position, so a
        // recycled avatar does not report the user it showed before.
        holder.imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onAvatarClick(user);
            }
        });

        holder.txtName.setText(user.getNickname());

        // Registers an OkHttp-backed loader for GlideUrl requests, so downloads go through a
        // client built from BaseClient's OkHttp builder. It runs on every bind, before the load
        // below.
        Glide.get(context).register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

        // RESULT caching keeps the transformed circular image on disk. dontAnimate turns off
        // Glide's transition animation.
        Glide.with(activity).load(BaseClient.getStorageUrl() + user.getAvatarUrl())
                .placeholder(R.drawable.avatar_user_small)
                .dontAnimate()
                .bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.imgAvatar);

        return convertView;
    }

    /**
     * Holds the two looked-up views in the row's tag, so recycled rows skip findViewById.
     */
    static class Holder {
        TextView txtName;
        ImageView imgAvatar;
    }

    public interface SearchUsersAdapterInterface {
        /**
         * Receives the user whose avatar was tapped.
         */
        void onAvatarClick(User user);
    }
}
