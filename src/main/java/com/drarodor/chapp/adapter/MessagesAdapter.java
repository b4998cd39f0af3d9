/*
 * Renders a private chat as a list, each row showing either an image or the text of a message,
 * plus the sender's name and avatar. The message list and the local user's id, name and User come
 * in through the constructor, while the friend's id, name and User arrive later through setFriend.
 * getView picks the side by comparing the sender id with the friend id and loads the matching
 * avatar with Glide.
 */
package com.drarodor.chapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.drarodor.chapp.PrivateMessage;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class MessagesAdapter extends BaseAdapter{
    List<PrivateMessage> messages = new ArrayList<>();
    Activity activity;
    String myId, myName, friendId, friendName;
    StorageReference storageReference;
    User myUser, friendUser;

    public MessagesAdapter(Activity activity, List<PrivateMessage> messages, String myId, String myName, StorageReference storageReference, User myUser){
        this.activity = activity;
        // Keeps the caller's list itself, so messages the caller adds show up once
        // notifyDataSetChanged is called.
        this.messages = messages;
        this.myId = myId;
        this.myName = myName;
        this.storageReference = storageReference;
        this.myUser = myUser;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Holder holder;
        PrivateMessage message = messages.get(i);

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_message, null);
            holder = new Holder();
            holder.txtMessage = (TextView) convertView.findViewById(R.id.messageTextView);
            holder.txtMessanger = (TextView) convertView.findViewById(R.id.messengerTextView);
            holder.imgAvatar = (CircleImageView) convertView.findViewById(R.id.messengerImageView);
            holder.imgMedia = (ImageView) convertView.findViewById(R.id.img_media);
            holder.layoutText = (LinearLayout) convertView.findViewById(R.id.layout_text);
            holder.layoutImage = (LinearLayout) convertView.findViewById(R.id.layout_image);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        //display image or text
        if (message.getMediaUrl() != null){
            // A non-null media URL wins: the text layout is hidden even if the message also has
            // text, and each branch sets both layouts so a recycled row never shows both.
            holder.layoutText.setVisibility(View.GONE);
            holder.layoutImage.setVisibility(View.VISIBLE);

            // Rounds the image corners with radius 10 and a margin of 3, caching the transformed
            // result on disk.
            Glide.with(activity).load(message.getMediaUrl())
                    .placeholder(activity.getResources().getDrawable((R.drawable.image)))
                    .bitmapTransform(new RoundedCornersTransformation(Glide.get(activity).getBitmapPool(),10,3))
                    .diskCacheStrategy( DiskCacheStrategy.RESULT )
                    .into(holder.imgMedia);
        } else {
            holder.layoutImage.setVisibility(View.GONE);
            holder.layoutText.setVisibility(View.VISIBLE);

            holder.txtMessage.setText(message.getText());
        }

        //personalize by side
        if (message.getFrom().equals(friendId)){
            holder.txtMessanger.setText(friendName);

            Glide.with(activity).load(friendUser.getAvatarUrl())
                    .placeholder(activity.getResources().getDrawable((R.drawable.img_profile)))
                    .diskCacheStrategy( DiskCacheStrategy.RESULT )
                    .into(holder.imgAvatar);
        } else {
            // Any sender other than the friend, not only myId, is labelled with myName and
            // myUser's avatar.
            holder.txtMessanger.setText(myName);

            Glide.with(activity).load(myUser.getAvatarUrl())
                    .placeholder(activity.getResources().getDrawable((R.drawable.img_profile)))
                    .diskCacheStrategy( DiskCacheStrategy.RESULT )
                    .into(holder.imgAvatar);
        }

        return convertView;
    }

    /**
     * Stores the friend that getView uses; no redraw happens here, so rows already shown keep
     * their old side until the list is refreshed.
     */
    public void setFriend(String friendId, String friendName, User friend) {
        this.friendId = friendId;
        this.friendName = friendName;
        this.friendUser = friend;
    }

    static class Holder {
        TextView txtMessage;
        TextView txtMessanger;
        ImageView imgMedia;
        CircleImageView imgAvatar;
        LinearLayout layoutText;
        LinearLayout layoutImage;
    }
}
