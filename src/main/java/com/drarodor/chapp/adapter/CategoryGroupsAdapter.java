/*
 * Feeds a list of groups into a list view, one recycled row per group showing the name, the
 * location, an avatar loaded over HTTP and a lock icon for private groups. getView builds each row
 * and reuses a Holder stored as the view's tag, so child views are looked up once per inflated
 * row. Avatar taps go back to the caller through the CategoryGroupsInterface listener, and
 * addGroups swaps in a new list and triggers a redraw.
 */
package com.drarodor.chapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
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

import jp.wasabeef.glide.transformations.CropSquareTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class CategoryGroupsAdapter extends BaseAdapter {
    private List<Group> groups = new ArrayList<>();
    private Context context;
    private LayoutInflater layoutInflater;
    private CategoryGroupsInterface listener;

    public CategoryGroupsAdapter(Context context, LayoutInflater layoutInflater, CategoryGroupsInterface listener){
        this.context = context;
        this.layoutInflater = layoutInflater;
        this.listener = listener;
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
        // Uses the position as the id, so an id stays tied to a slot rather than a group once the
        // list is replaced.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final Holder holder;
        final Group group = groups.get(i);

        // Only a freshly inflated row needs its child views looked up; a recycled row brings its
        // Holder back through getTag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.row_category_group, null);
            holder = new Holder();

            holder.txtTitle =  (TextView) convertView.findViewById(R.id.txt_title);
            holder.txtLocation = (TextView) convertView.findViewById(R.id.txt_location);
            holder.imgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
            holder.imgLock = (ImageView) convertView.findViewById(R.id.img_lock);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Registers a loader built on the singleton client's OkHttp setup so the avatar request
        // below goes through that client; this runs on every bind, before the load.
        Glide.get(holder.imgAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

        // Loads the storage URL plus the group's avatar path, crops it square, then rounds the
        // corners with radius 30 and no margin; the disk cache keeps the transformed result.
        Glide.with(holder.imgAvatar.getContext())
                .load(BaseClient.getStorageUrl() + group.getAvatarUrl())
                .placeholder(R.drawable.avatar_group_small)
                .dontAnimate()
                .bitmapTransform(new CropSquareTransformation(Glide.get(context).getBitmapPool()), new RoundedCornersTransformation(Glide.get(context).getBitmapPool(),30,0))
                .diskCacheStrategy( DiskCacheStrategy.RESULT )
                .into(holder.imgAvatar);

        holder.txtTitle.setText(group.getName());
        holder.txtLocation.setText(group.getDisplayLocation());
        // Lock shows only when type equals "private"; a null type or any other value hides it, and
        // every branch sets visibility so a recycled row never keeps a stale icon.
        if (group.getType() != null) {
            if (group.getType().equals("private")){
                holder.imgLock.setVisibility(View.VISIBLE);
            } else {
                holder.imgLock.setVisibility(View.GONE);
            }
        } else {
            holder.imgLock.setVisibility(View.GONE);
        }

        // A new listener is set on every bind so a recycled row reports its current group, not the
        // one it showed before.
        holder.imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGroupAvatarClicked(group);
            }
        });

        return convertView;
    }

    static class Holder {
        TextView txtTitle;
        TextView txtLocation;
        ImageView imgAvatar;
        ImageView imgLock;
    }

    /**
     * Keeps the passed list itself, not a copy, so the same list can be handed in again.
     */
    public void addGroups(List<Group> groups){
        this.groups = groups;
        notifyDataSetChanged();
    }

    public interface CategoryGroupsInterface{
        void onGroupAvatarClicked(Group group);
    }
}
