/*
 * Shows group search results in a list, each row with the group name, a circle-cropped avatar
 * fetched through the client's OkHttp loader, and a lock icon for groups that are not public.
 * addGroups copies the given results into the adapter's own list and clearGroups empties it, each
 * followed by a redraw. Taps on a row's avatar are passed to the SearchGroupAdapterInterface
 * callback with that row's group.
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
import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.retrofit.chapp.BaseClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class SearchGroupsAdapter extends BaseAdapter {
    private List<Group> groups;
    private Context context;
    private Activity activity;
    private SearchGroupAdapterInterface callback;

    public SearchGroupsAdapter(Context context, Activity activity, SearchGroupAdapterInterface callback){
        this.context = context;
        groups = new ArrayList<>();
        this.activity = activity;
        this.callback = callback;
    }

    public void addGroups(List<Group> groups){
        // Copies into the owned list rather than keeping the caller's, so clearing here never
        // empties the caller's list.
        this.groups.clear();
        this.groups.addAll(groups);
        notifyDataSetChanged();
    }

    public void clearGroups(){
        groups.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int i) {
        return groups.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Holder holder;
        final Group group = groups.get(i);

        //Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_search_user, null);
            holder = new Holder();
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.imgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
            holder.imgLock = (ImageView) convertView.findViewById(R.id.img_lock);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Set on each bind so a recycled row reports the group it now shows.
        holder.imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onAvatarClick(group);
            }
        });

        holder.txtName.setText(group.getName());

        // Registers the OkHttp loader before the load on every bind, so the avatar request uses
        // the client's configuration.
        Glide.get(holder.imgAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

        // The avatar path is appended to the storage base URL and cropped to a circle; dontAnimate
        // shows the result without Glide's default transition.
        Glide.with(activity).load(BaseClient.getStorageUrl()+group.getAvatarUrl())
                .placeholder(R.drawable.avatar_group_small)
                .dontAnimate()
                .bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
                .diskCacheStrategy( DiskCacheStrategy.RESULT )
                .into(holder.imgAvatar);

        // Only type "public" hides the lock and every other value shows it, the reverse of the
        // category list, where only "private" shows it.
        if (group.getType().equals("public")){
            holder.imgLock.setVisibility(View.GONE);
        } else {
            holder.imgLock.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    static class Holder {
        TextView txtName;
        ImageView imgAvatar;
        ImageView imgLock;

    }

    public interface SearchGroupAdapterInterface{
        void onAvatarClick(Group group);
    }
}
