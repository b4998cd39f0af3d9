/*
 * Lists a user's private chats, one row per chat with partner name, last-message preview, sender,
 * time, unread badge and avatar. The caller fills the list with addItems, then passes each new
 * message to updateMessage, which changes that chat's preview and count, re-sorts and redraws.
 * getView reads the list by position and reuses row views through a Holder kept in the view tag.
 * It loads the avatar with Glide over an OkHttp client built from BaseClient. Avatar taps go to
 * the PrivateChatInterface given to the constructor.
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
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.PrivateMessage2;
import com.drarodor.chapp.R;
import com.drarodor.chapp.Utils.DateUtils;
import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatItem;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.CropSquareTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;
import okhttp3.OkHttpClient;

public class PrivateChatsAdapter extends BaseAdapter {


    /**
     * Used for the localized media labels and for Glide's bitmap pool.
     */
    private Context context;
    private LayoutInflater layoutInflater;
    private PrivateChatInterface callback;
    /**
     * getView, getItem and getItemId all index this list directly, so its order after sorting is
     * the order of the rows.
     */
    private List<PrivateChatItem> messages;

    public PrivateChatsAdapter(Context context, LayoutInflater layoutInflater, PrivateChatInterface callback) {
        this.context = context;
        this.layoutInflater = layoutInflater;
        this.messages = new ArrayList<>();
        this.callback = callback;
    }

    /**
     * Updates the first chat whose id matches, then re-sorts and redraws. An unknown chatId
     * changes nothing. A null unread count is set to 0. The first message of a row is the one the
     * server's count already includes; each later one raises the count by one.
     */
    public void updateMessage(String chatId, PrivateMessage2 privateMessage2){
        // Linear scan. Ids are compared with equals, so chatId must match the stored id exactly.
        for(PrivateChatItem chatItem : messages){
            if (chatItem.getPrivateChatResponse().getChatId().equals(chatId)){
                if (chatItem.getPrivateChatResponse().getNumberOfUnreadMessages() == null)
                    chatItem.getPrivateChatResponse().setNumberOfUnreadMessages(0);
                else if (chatItem.getMessage() != null)
                chatItem.getPrivateChatResponse().setNumberOfUnreadMessages(chatItem.getPrivateChatResponse().getNumberOfUnreadMessages()+1);
                // The new message replaces the preview only after the count check, so the check
                // still sees whether the row had a message before. Example: a count of 2 on a row
                // with a message becomes 3, and a null count becomes 0 either way.
                chatItem.setMessage(privateMessage2);

                try {
                    // Sorting moves the updated chat to wherever the comparator places it. Any
                    // exception from sorting is swallowed, which leaves the list in its current
                    // order, and the redraw below still happens.
                    Collections.sort(messages, new PrivateChatItem.PrivateChatItemComparator());
                } catch (Exception e) {}
                notifyDataSetChanged();
                // Stopping here updates only the first match. It also keeps the for-each iterator
                // from being advanced over a list that was just reordered.
                break;
            }

        }
    }

    /**
     * Replaces the whole list rather than appending. The elements are copied into the adapter's
     * own list, so later changes to the caller's list show only after another call here.
     */
    public void addItems(List<PrivateChatItem> privateChatResponses){
        this.messages.clear();
        this.messages.addAll(privateChatResponses);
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
        // The id is only the position, so it does not stay with a chat when updateMessage
        // re-sorts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        final PrivateChatItem item = messages.get(position);

        if (convertView == null) {
            // Inflated with no parent, so the root's layout_* attributes from the XML are ignored.
            // The holder caches the child lookups so recycled rows skip findViewById.
            convertView = layoutInflater.inflate(R.layout.row_last_message, null);
            holder = new Holder();
            holder.txtLastName = (TextView) convertView.findViewById(R.id.txtLastMessageName);
            holder.txtLastMessage = (TextView) convertView.findViewById(R.id.txtLastMessage);
            holder.txtTimestamp = (TextView) convertView.findViewById(R.id.txtTimestamp);
            holder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
            holder.imageAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
            holder.txtNewMessages = (TextView) convertView.findViewById(R.id.txt_new_messages_count);


            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }


        // A recycled row still carries the previous chat's text and badge, so every field is
        // cleared before binding.
        holder.txtLastMessage.setText("");
        holder.txtLastName.setText("");
        holder.txtNewMessages.setVisibility(View.GONE);
        holder.txtTimestamp.setText("");


        // With no last message, the row shows only the partner name, badge and avatar. An unknown
        // type id leaves the preview blank.
        if (item.getMessage() != null) {
            // A text message shows its body, while audio, video and image show a fixed localized
            // label instead.
            switch (item.getMessage().getTypeId()) {
                case GroupMessage.TEXT:
                    holder.txtLastMessage.setText(item.getMessage().getText());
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

            // Shows the sender of the last message with a "#" prefix.
            holder.txtLastName.setText("#"+item.getMessage().getName());

            if (item.getMessage().getTimestamp() != null) {
                // The timestamp goes to Date(long), so it is taken as epoch milliseconds;
                // DateUtils turns it into the displayed text.
                holder.txtTimestamp.setText(DateUtils.getMessageDate(new Date(item.getMessage().getTimestamp()), holder.txtTimestamp.getContext()));
            }
        }
        holder.txtUserName.setText(item.getPrivateChatResponse().getChatPartnerName());

        // The badge shows only for a positive count; a null or zero count hides it.
        if (item.getPrivateChatResponse() != null && item.getPrivateChatResponse().getNumberOfUnreadMessages() != null && item.getPrivateChatResponse().getNumberOfUnreadMessages() > 0) {
            holder.txtNewMessages.setText(String.valueOf(item.getPrivateChatResponse().getNumberOfUnreadMessages()));
            holder.txtNewMessages.setVisibility(View.VISIBLE);
        } else {
            holder.txtNewMessages.setVisibility(View.GONE);
        }



        // A client is built from BaseClient's builder and registered as Glide's loader for
        // GlideUrl streams, so avatar downloads use that client's configuration. This runs on
        // every bind.
        final OkHttpClient okHttpClient = BaseClient.getInstance().getOkBuilder().build();

        Glide.get(holder.imageAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(okHttpClient));

        // The URL is the storage base URL with the partner's avatar id appended. The image is
        // cropped square, then given corners of radius 30 with no margin. RESULT disk caching
        // stores the transformed bitmap, and dontAnimate shows the image with no fade-in.
        Glide.with(holder.imageAvatar.getContext())
                .load(BaseClient.getStorageUrl() + item.getPrivateChatResponse().getChatPartnerAvatarId())
                .placeholder(R.drawable.avatar_user_small)
                .dontAnimate()
                .bitmapTransform(new CropSquareTransformation(Glide.get(context).getBitmapPool()), new RoundedCornersTransformation(Glide.get(context).getBitmapPool(),30,0))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.imageAvatar);
        // The listener is set again on each bind, so a recycled row reports the chat it now shows,
        // captured as the final item.
        holder.imageAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAvatarClick(item.getPrivateChatResponse());
            }
        });

        return convertView;
    }
    /**
     * Implemented by whoever creates the adapter; it receives the tapped row's chat data.
     */
    public interface PrivateChatInterface{
        void onAvatarClick(PrivateChatResponse privateChatResponse);
    }

    /**
     * Holds one row's child views and is stored in that row's tag.
     */
    static class Holder {
        TextView txtLastName;
        TextView txtLastMessage;
        TextView txtTimestamp;
        TextView txtUserName;
        ImageView imageAvatar;
        TextView txtNewMessages;
    }
}
