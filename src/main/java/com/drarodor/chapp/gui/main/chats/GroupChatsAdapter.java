/*
 * Feeds a ListView of group chats. Each row shows the group name, an avatar loaded with Glide, and
 * a preview of the last message with its sender and time. addItems replaces all rows at once.
 * updateMessage sets one group's last message by group id, then re-sorts the rows with
 * GroupChatItem.GroupChatItemComparator and redraws. Avatar taps are reported through
 * GroupChatInterface, and recycled row views keep their child views in a Holder stored as the
 * view's tag.
 */
package com.drarodor.chapp.gui.main.chats;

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
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.R;
import com.drarodor.chapp.Utils.DateUtils;
import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.models.GroupChatItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.CropSquareTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class GroupChatsAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Rows in display order; getView and getItem index straight into it, and the item id is the
     * position.
     */
    private List<GroupChatItem> messages;
    private GroupChatInterface callback;

    public interface GroupChatInterface {
        void onAvatarClick(Group group);
    }

    public GroupChatsAdapter(Context context, LayoutInflater layoutInflater, GroupChatInterface callback) {
        this.context = context;
        this.layoutInflater = layoutInflater;
        this.messages = new ArrayList<>();
        this.callback = callback;
    }

    /**
     * Scans for the first item whose group id equals id. An unknown id changes nothing and
     * triggers no redraw. For example, with rows [A, B], updating B sets B's message, sorts the
     * list and redraws once.
     */
    public void updateMessage(String id, GroupMessage message) {
        for (GroupChatItem chatItem : messages) {
            if (chatItem.getGroup().getId().equals(id)) {
                chatItem.setLastMessage(message);
                // sorting failures are ignored, the list is refreshed anyway
                try {
                    Collections.sort(messages, new GroupChatItem.GroupChatItemComparator());
                } catch (Exception e) {
                }
                notifyDataSetChanged();
                // Stops after the first match, so only one row per group id is updated.
                break;
            }
        }
    }

    public void addItems(List<GroupChatItem> chatItems) {
        // Clears before adding so that repeated loads replace rows instead of duplicating them;
        // the items are copied into this adapter's own list.
        messages.clear();
        messages.addAll(chatItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a given group's id changes whenever a sort moves it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GroupChatItem item = messages.get(position);
        Holder holder;
        // The Holder is built once per inflated row and read back from the tag on reuse, which
        // avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.row_last_message, null);
            holder = new Holder();
            holder.txtLastName = (TextView) convertView.findViewById(R.id.txtLastMessageName);
            holder.txtLastMessage = (TextView) convertView.findViewById(R.id.txtLastMessage);
            holder.txtTimestamp = (TextView) convertView.findViewById(R.id.txtTimestamp);
            holder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
            holder.imageAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
            holder.txtNewMessages = (TextView) convertView.findViewById(R.id.txt_new_messages_count);
            convertView.setTag(holder);
        } else
            holder = (Holder) convertView.getTag();

        // A recycled row still shows the previous item's texts; clearing them keeps a group
        // without a last message blank.
        holder.txtLastMessage.setText("");
        holder.txtLastName.setText("");
        holder.txtNewMessages.setVisibility(View.GONE);
        holder.txtTimestamp.setText("");

        // With no last message, the row shows only the group name and avatar.
        if (item.getLastMessage() != null) {
            // Audio, video and images show a label. Any other type leaves the line empty.
            switch (item.getLastMessage().getTypeId()) {
                case GroupMessage.TEXT:
                    holder.txtLastMessage.setText(item.getLastMessage().getText());
                    break;
                case GroupMessage.AUDIO:
                    holder.txtLastMessage.setText(context.getString(R.string.media_audio));
                    break;
                case GroupMessage.VIDEO:
                    holder.txtLastMessage.setText(context.getString(R.string.media_video));
                    break;
                case GroupMessage.IMAGE:
                    holder.txtLastMessage.setText(context.getString(R.string.media_image));
                    break;
            }
            // The sender's name is shown with a "#" prefix.
            holder.txtLastName.setText("#" + item.getLastMessage().getName());
            // A null timestamp leaves the time blank; otherwise it is read as milliseconds since
            // the epoch, as new Date(long) expects.
            if (item.getLastMessage().getTimestamp() != null) {
                holder.txtTimestamp.setText(DateUtils.getMessageDate(new Date(item.getLastMessage().getTimestamp()), holder.txtTimestamp.getContext()));
            }
        }
        holder.txtUserName.setText(item.getGroup().getName());

        holder.txtNewMessages.setVisibility(View.GONE);

        // Makes Glide fetch GlideUrl requests through an OkHttp client built from BaseClient's
        // builder.
        Glide.get(holder.imageAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
        // The URL is the storage base URL plus the group's avatar path. The image is cropped
        // square, then rounded with a radius of 30 and no margin, and the transformed result is
        // what gets disk-cached.
        Glide.with(holder.imageAvatar.getContext())
                .load(BaseClient.getStorageUrl() + item.getGroup().getAvatarUrl())
                .placeholder(R.drawable.avatar_group_small)
                .dontAnimate()
                .bitmapTransform(new CropSquareTransformation(Glide.get(context).getBitmapPool()), new RoundedCornersTransformation(Glide.get(context).getBitmapPool(), 30, 0))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.imageAvatar);

        // The listener is set on every bind, so a recycled row reports the group it currently
        // shows.
        holder.imageAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAvatarClick(item.getGroup());
            }
        });
        return convertView;
    }

    /**
     * Child views of one row, kept as the row view's tag.
     */
    static class Holder {
        ImageView imageAvatar;
        TextView txtUserName, txtLastMessage, txtLastName, txtNewMessages, txtTimestamp;
    }
}
