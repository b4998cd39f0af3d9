/*
 * RecyclerView adapter for contact search results. It shows rows for contacts who are app users,
 * rows for plain phone contacts, and one placeholder row (loading or empty) when there are no
 * items. Rows are grouped by first letter: a row shows a letter header only when its letter
 * differs from the row above, and getSections builds the matching index for fast scrolling. Clicks
 * go to the ContactsInterface callback given in the constructor, which either shows a user's info
 * or sends an invite SMS to a plain contact.
 */
package com.drarodor.chapp.gui.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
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

public class SearchContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer {
    /**
     * Decides which placeholder shows when contacts is empty: set means the empty row, clear means
     * the loading row.
     */
    private boolean isEmpty = false;
    private List<SearchContactInnerModel> contacts = new ArrayList<>();
    private ArrayList<Integer> mSectionPositions;
    private ContactsInterface callback;

    /**
     * Only the flag changes and the items stay. getItemViewType checks the flag before the items,
     * so while it is set every row renders as the empty row.
     */
    public void setEmpty(boolean empty) {
        isEmpty = empty;
        notifyDataSetChanged();
    }

    /**
     * Replaces all items. A null list marks the adapter empty. A non-null but empty list clears
     * the flag, so the loading row shows instead of the empty row.
     */
    public void addItems(List<SearchContactInnerModel> items) {
        contacts.clear();
        if (items != null) {
            isEmpty = false;
            contacts.addAll(items);
        } else
            isEmpty = true;
        notifyDataSetChanged();
    }

    // no items yet and not marked empty means contacts are still loading
    private boolean isLoading() {
        return (contacts == null || contacts.isEmpty()) && !isEmpty;
    }

    @Override
    public int getItemCount() {
        // With no items, one row is still reported for the placeholder. For example, 0 items give
        // a count of 1 and 5 items give 5.
        return contacts.size() > 0 ? contacts.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // The placeholder checks come first, so contacts.get is never reached for position 0 of an
        // empty list.
        if (isLoading()) {
            return TYPE_LOADING;
        }
        if (isEmpty) {
            return TYPE_EMPTY;
        }
        else {
            SearchContactInnerModel item = contacts.get(position);
            // A row with a User is an app user; a row without one is a plain contact.
            type = item.getUser()!=null? TYPE_CHAPP_USER: TYPE_CONTACT;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_CHAPP_USER:
                viewHolder = new ChappUserViewHolder(layoutInflater.inflate(R.layout.row_contacts_chapp_user, parent, false));
                break;
            case TYPE_CONTACT:
                viewHolder = new ContactViewHolder(layoutInflater.inflate(R.layout.row_contact_contact, parent, false));
                break;
            case TYPE_LOADING:
                viewHolder = new BasicViewHolder(layoutInflater.inflate(R.layout.row_contacts_loading, parent, false));
                break;
            case TYPE_EMPTY:
                viewHolder = new BasicViewHolder(layoutInflater.inflate(R.layout.row_contacts_empty, parent, false));
                break;
        }
        // A type outside the four constants leaves the holder null.
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading and empty rows have nothing to bind.
        switch (getItemViewType(position)) {
            case TYPE_CHAPP_USER:
                SearchContactInnerModel model = contacts.get(position);
                ((ChappUserViewHolder) holder).bind(model);
                break;
            case TYPE_CONTACT:
                SearchContactInnerModel model2 = contacts.get(position);
                ((ContactViewHolder) holder).bind(model2);
                break;

        }
    }

    /**
     * Takes the first character of the contact name, or else of the user's nickname, without
     * upper-casing. For example, name "anna" gives "a", and a missing name with nickname "Bob"
     * gives "B".
     */
    private String getFirstLetter(SearchContactInnerModel item) {
        return !(item.getContactName() == null || item.getContactName().isEmpty()) ? String.valueOf(item.getContactName().charAt(0)) :
                !(item.getUser() == null || item.getUser().getNickname() == null || item.getUser().getNickname().isEmpty()) ? String.valueOf(item.getUser().getNickname().charAt(0)) :
                        "";
    }

    @Override
    public Object[] getSections() {

        // Builds the sections as distinct upper-cased first letters in list order, each with the
        // position of its first item. For example, contacts "anna", "Ben", "bob", "Carl" give
        // sections A, B, C at positions 0, 1, 3. The 26 is only an initial capacity.
        List<String> sections = new ArrayList<>(26);
        mSectionPositions = new ArrayList<>(26);
        for (int i = 0, size = contacts.size(); i < size; i++) {
            String section = getFirstLetter(contacts.get(i)).toUpperCase();
            if (!sections.contains(section)) {
                sections.add(section);
                mSectionPositions.add(i);
            }
        }

        return sections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int i) {
        // Reads the positions built by the last getSections call, so getSections must run first;
        // before that the list is null.
        return mSectionPositions.get(i);
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    private class ContactViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName;
        private TextView txtIndex;
        private ImageView imgAvatar;
        private LinearLayout layoutIndex;
        private RelativeLayout layoutRow;

        ContactViewHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.txt_name);
            txtIndex = view.findViewById(R.id.txt_index);
            imgAvatar = view.findViewById(R.id.img_avatar);
            layoutIndex = view.findViewById(R.id.layout_index);
            layoutRow = view.findViewById(R.id.layout_row);
        }

        public void bind(final SearchContactInnerModel model) {
            txtName.setText(model.getContactName());

            // A header shows at position 0 and wherever the first letter differs from the previous
            // item's letter. The -1 returned while the holder has no position matches neither
            // branch, so the recycled visibility stays as it was.
            if (getAdapterPosition() == 0) {
                layoutIndex.setVisibility(View.VISIBLE);
                txtIndex.setText(getFirstLetter(model));
            } else if (getAdapterPosition() > 0) {
                if (getFirstLetter(contacts.get(getAdapterPosition() - 1)).equals(getFirstLetter(model))) {
                    layoutIndex.setVisibility(View.GONE);
                } else {
                    layoutIndex.setVisibility(View.VISIBLE);
                    txtIndex.setText(getFirstLetter(model));
                }
            }

            layoutRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The invite number is "+", the country code and the phone number.
                    callback.sendInviteSms("+" + model.getCountryCode() + model.getPhoneNumber());
                }
            });
        }
    }

    private class ChappUserViewHolder extends RecyclerView.ViewHolder {
        private TextView txtStatus;
        private TextView txtName;
        private TextView txtIndex;
        private ImageView imgAvatar;
        private LinearLayout layoutIndex;
        private RelativeLayout layoutRow;

        ChappUserViewHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.txt_name);
            txtStatus = view.findViewById(R.id.txt_status);
            txtIndex = view.findViewById(R.id.txt_index);
            imgAvatar = view.findViewById(R.id.img_avatar);
            layoutIndex = view.findViewById(R.id.layout_index);
            layoutRow = view.findViewById(R.id.layout_row);
        }

        public void bind(final SearchContactInnerModel model) {
            txtName.setText(model.getContactName());
            // getUser is non-null here because only rows with a user get this view type. A null or
            // empty status shows a pair of quote marks.
            if (model.getUser().getStatus() != null && !model.getUser().getStatus().isEmpty()) {
                txtStatus.setText(model.getUser().getStatus());
            } else {
                txtStatus.setText("\"\"");
            }

            if (getAdapterPosition() == 0) {
                layoutIndex.setVisibility(View.VISIBLE);
                txtIndex.setText(getFirstLetter(model));
            } else if (getAdapterPosition() > 0) {
                if (getFirstLetter(contacts.get(getAdapterPosition() - 1)).equals(getFirstLetter(model))) {
                    layoutIndex.setVisibility(View.GONE);
                } else {
                    layoutIndex.setVisibility(View.VISIBLE);
                    txtIndex.setText(getFirstLetter(model));
                }
            }

            layoutRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.showUserInfo(model.getUser());
                }
            });

            // Registers the OkHttp loader built from BaseClient's client on every bind, so avatar
            // requests go through that client.
            Glide.get(imgAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
            // The avatar URL is the storage base URL followed by the user's avatar path. RESULT
            // caches the circle-cropped image on disk rather than the original download.
            Glide.with(imgAvatar.getContext())
                    .load(BaseClient.getStorageUrl() + model.getUser().getAvatarUrl())
                    .placeholder(R.drawable.ic_user_nophoto)
                    .dontAnimate()
                    .bitmapTransform(new CropCircleTransformation(Glide.get(imgAvatar.getContext()).getBitmapPool()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgAvatar);
        }
    }

    private static class BasicViewHolder extends RecyclerView.ViewHolder {

        BasicViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder.
     */
    public static final int TYPE_CHAPP_USER = 0;
    public static final int TYPE_CONTACT = 1;
    public static final int TYPE_LOADING = 2;
    public static final int TYPE_EMPTY = 3;

    public SearchContactAdapter(ContactsInterface callback) {
        this.callback = callback;
    }

    /**
     * Implemented by the adapter's owner; each row click calls one of these methods.
     */
    public interface ContactsInterface {
        void showUserInfo(User user);

        void sendInviteSms(String number);
    }

}
