/*
 * Backs a RecyclerView of groups: each bound row shows the group's name and an avatar fetched
 * through the client's OkHttp loader, hides the lock icon, and reports taps on the selectable
 * layout to the callback. The adapter owns its list; addGroup appends one group with an item-level
 * insert notice, addGroups replaces the contents with a copy of the given groups, and
 * sortByTimestamp reorders them in place. getGroups exposes that same live list.
 */
package com.drarodor.chapp.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import java.util.Collections;
import java.util.List;

import jp.wasabeef.glide.transformations.CropSquareTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class GroupsArroundAdapter extends RecyclerView.Adapter<GroupsArroundAdapter.GroupViewHolder>{
    private List<Group> groupList = new ArrayList<>();
    private GroupsArroundAdapterInterface callback;

    public GroupsArroundAdapter(GroupsArroundAdapterInterface callback){
        this.callback = callback;
    }

    public void addGroup(Group group){
        groupList.add(group);
        // The new item sits at the last index, e.g. a fifth group lands at 4, so only that slot is
        // announced instead of redrawing everything.
        notifyItemInserted(groupList.size() - 1);
    }

    public void addGroups(List<Group> groups){
        // Clears and refills the adapter's own list rather than keeping the caller's, so later
        // changes to the passed list don't reach the view.
        groupList.clear();
        groupList.addAll(groups);
        notifyDataSetChanged();
    }

    public void sortByTimestamp(){
        // Sorts with the group comparator and then reverses, so the list ends up in the opposite
        // of that comparator's order.
        Collections.sort(groupList, new Group.TimestampComparator());
        Collections.reverse(groupList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return groupList.size();
    }

    @Override
    public void onBindViewHolder(GroupViewHolder groupViewHolder, int i) {
        final Group group = groupList.get(i);

        groupViewHolder.txtTitle.setText(group.getName());
        Glide.get(groupViewHolder.imgAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

        Glide.with(groupViewHolder.imgAvatar.getContext())
                .load(BaseClient.getStorageUrl() + group.getAvatarUrl())
                .placeholder(R.drawable.avatar_group_small)
                .dontAnimate()
                .bitmapTransform(new CropSquareTransformation(Glide.get(groupViewHolder.imgAvatar.getContext()).getBitmapPool()), new RoundedCornersTransformation(Glide.get(groupViewHolder.imgAvatar.getContext()).getBitmapPool(),30,0))
                .diskCacheStrategy( DiskCacheStrategy.RESULT )
                .into(groupViewHolder.imgAvatar);

        groupViewHolder.layoutSelectable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onGroupClick(group);
            }
        });

        // The lock icon is hidden for every row here, whatever the group's type.
        groupViewHolder.imgLock.setVisibility(View.GONE);
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates with the parent for layout params but attachToRoot false, since RecyclerView
        // attaches the row itself.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.row_group, viewGroup, false);

        return new GroupViewHolder(itemView);
    }

    /**
     * Returns the live backing list, so edits to it change what the adapter holds without any
     * notify call.
     */
    public List<Group> getGroups() {
        return groupList;
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder{
        private ImageView imgAvatar;
        private TextView txtTitle;
        private RelativeLayout layoutSelectable;
        private ImageView imgLock;

        public GroupViewHolder(View itemView) {
            super(itemView);

            imgAvatar = (ImageView) itemView.findViewById(R.id.img_avatar);
            txtTitle = (TextView) itemView.findViewById(R.id.txt_title);
            layoutSelectable = (RelativeLayout) itemView.findViewById(R.id.layout_select_group);
            imgLock = (ImageView) itemView.findViewById(R.id.img_lock);
        }
    }

    public interface GroupsArroundAdapterInterface{
        void onGroupClick(Group group);
    }
}
