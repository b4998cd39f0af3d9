/*
 * Shows pending join requests for one group, each row with the user's nickname and avatar plus
 * accept and decline buttons, and writes the outcome to Firebase Realtime Database. Lists there
 * are strings of ids each followed by a semicolon, so every update reads a string, appends to it
 * or rebuilds it, and writes it back. Declining only rewrites the group's request list; accepting
 * does that and then starts three independent read-then-write updates for the invitation list, the
 * user's group list and the group's user list. The user list, group id and database reference are
 * static, so all instances share them.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.drarodor.chapp.Invitations;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

import jp.wasabeef.glide.transformations.CropSquareTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class RequestsAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Static, so each new constructor call replaces the list, group id and reference seen by every
     * existing instance.
     */
    private static List<User> users;

    private static String groupId;
    private static DatabaseReference mDatabaseReference;

    public RequestsAdapter(List<User> users, Context context, LayoutInflater layoutInflater, DatabaseReference databaseReference, String groupId){
        RequestsAdapter.users = users;
        this.context = context;
        this.layoutInflater = layoutInflater;
        mDatabaseReference = databaseReference;
        RequestsAdapter.groupId = groupId;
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
        final Holder holder;
        final User user = users.get(i);

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.row_requests, null);
            holder = new Holder();

            holder.imgAvatar =  (ImageView) convertView.findViewById(R.id.img_avatar);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.imgOk = (ImageView) convertView.findViewById(R.id.img_ok);
            holder.imgNo = (ImageView) convertView.findViewById(R.id.img_no);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.txtName.setText(user.getNickname());

        // Crops square and rounds the corners with radius 30 and no margin; unlike the group
        // adapters there is no placeholder while loading.
        Glide.with(context)
                .load(user.getAvatarUrl())
                .bitmapTransform(new CropSquareTransformation(Glide.get(context).getBitmapPool()), new RoundedCornersTransformation(Glide.get(context).getBitmapPool(),30,0))
                .diskCacheStrategy( DiskCacheStrategy.RESULT )
                .into(holder.imgAvatar);

        // Fresh listeners on each bind capture this row's user, so a recycled row acts on the user
        // it now shows.
        holder.imgNo.setOnClickListener(new mNoOnClickListener(user));
        holder.imgOk.setOnClickListener(new mOkOnClickListener(user));

        return convertView;
    }

    public void addUser (User user){
        users.add(user);
        this.notifyDataSetChanged();
    }

    private void addToInvited(final User user){
        mDatabaseReference.child("rooms-invitations").child(groupId).
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Reads the group's invitation record once and appends the id, e.g. "a;"
                        // plus user b gives "a;b;", then writes only the invitedIds child; a
                        // cancelled read is ignored.
                        Invitations invitations = dataSnapshot.getValue(Invitations.class);
                        String newIds = invitations.getInvitedIds();
                        newIds = newIds + user.getId() + ";";

                        mDatabaseReference.child("rooms-invitations").child(groupId).child("invitedIds").setValue(newIds);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    private void removeFromRequests(User user){
        // Removes the first list entry equal to the user and redraws before writing, so the row
        // leaves the list even while the write is pending.
        users.remove(user);
        notifyDataSetChanged();

        // Rebuilds requestsIds from the remaining rows rather than editing the stored string, e.g.
        // rows a, b, c minus b write "a;c;", and an emptied list writes an empty string.
        String ids = "";
        for (User userIterator : users){
            ids = ids + userIterator.getId() + ";";
        }
        mDatabaseReference.child("rooms-invitations").child(groupId).child("requestsIds").setValue(ids);
    }

    private void addUserToGroup (final User user){
        mDatabaseReference.child("rooms").child(groupId).child("users").
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String users = (String) dataSnapshot.getValue();
                        // A missing users value starts as empty, so a first member yields "id;";
                        // the id is appended only when its text is not already present.
                        if (users == null){
                            users = "";
                        }

                        if (!users.contains(user.getId())){
                            users = users + user.getId();
                            users = users + ";";
                        }

                        mDatabaseReference.child("rooms").child(groupId).child("users").setValue(users).
                                addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                    }
                                });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    private void addGroupToUser(final User user){
        mDatabaseReference.child("users").child(user.getId()).child("groupRooms").
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String groups = (String) dataSnapshot.getValue();
                        // Same pattern for the user's group list: a missing value becomes empty,
                        // and groupId plus a semicolon is appended only when not already found.
                        if (groups == null){
                            groups = "";
                        }
                        if (!groups.contains(groupId)){
                            groups = groups + groupId;
                            groups = groups + ";";
                        }

                        mDatabaseReference.child("users").child(user.getId()).child("groupRooms").setValue(groups);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    private class mNoOnClickListener implements View.OnClickListener{
        private User user;

        public mNoOnClickListener(User user){
            this.user = user;
        }
        @Override
        public void onClick(View view) {
            removeFromRequests(user);
        }
    }

    private class mOkOnClickListener implements View.OnClickListener{
        private User user;

        public mOkOnClickListener(User user){
            this.user = user;
        }
        @Override
        public void onClick(View view) {
            // Request removal runs first and updates the list at once; the three updates after it
            // are asynchronous, finish in no set order and are applied separately.
            removeFromRequests(user);
            addToInvited(user);

            addGroupToUser(user);
            addUserToGroup(user);

        }
    }

    static class Holder {
        TextView txtName;
        ImageView imgOk;
        ImageView imgNo;
        ImageView imgAvatar;
    }

}
