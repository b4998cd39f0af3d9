/*
 * Shows the signed-in user's groups in a list. Pull-to-refresh and an empty-state button both ask
 * the presenter to reload it. When the presenter delivers groups through showGroups, the fragment
 * fills the adapter and attaches one Firebase Realtime Database listener per group to the newest
 * message under rooms/<id>/messages, pushing each update into that group's row. Tapping a row
 * opens the chat, while tapping a row's avatar builds a properties dialog and hands its widgets to
 * the presenter. The presenter later calls back with admin, user-count and report data, which is
 * applied only while a dialog is still showing. Long-pressing a row, or tapping the admin's delete
 * icon, asks for confirmation before the presenter removes the user from the group.
 */
package com.drarodor.chapp.gui.main.chats;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.gui.main.MainActivityInterface;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.models.GroupChatItem;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Serves as the presenter's view and as the listener for the adapter's avatar taps, row clicks,
 * long presses, swipe refresh and the empty button, so each of those events arrives in a method
 * below.
 */
public class GroupsFragment extends BaseFragment<MainContracts.GroupsPresenter> implements MainContracts.GroupsView, GroupChatsAdapter.GroupChatInterface, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,AdapterView.OnItemLongClickListener {


    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView lstGroups;
    private ImageButton btnRefresh;
    private GroupChatsAdapter groupChatsAdapter;
    private DatabaseReference databaseReference;
    /**
     * Keyed by the query so each listener can be removed from the exact query it was added to.
     * Emptied by showGroups before new listeners are attached, and by onDestroyView.
     */
    private Map<Query, ValueEventListener> lastMessageListeners = new HashMap<>();
    /**
     * Host activity, cast in onAttach; used to open a group chat or a group's member list.
     */
    private MainActivityInterface callback;
    /**
     * Properties dialog from the latest avatar tap, null until the first tap. Presenter callbacks
     * check isShowing on it before writing into the widgets they were given.
     */
    private Dialog detailDialog;

    public GroupsFragment() {
        // Required empty public constructor
    }

    public static GroupsFragment newInstance(){
        return new GroupsFragment();
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time instead of with a ClassCastException later, when a row or member
        // list is opened through callback.
        if(!(context instanceof MainActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement " + MainActivityInterface.class.getSimpleName());
        }
        callback = (MainActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_users_tab, container, false);

        lstGroups = (ListView)view.findViewById(R.id.lst_items);
        // The refresh button doubles as the list's empty view, so ListView shows it only while the
        // adapter has no items.
        lstGroups.setEmptyView(view.findViewById(R.id.btn_empty));
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.users_tab_swipe_refresh_layout);
        btnRefresh = (ImageButton)view.findViewById(R.id.btn_empty);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        // Passing this gives the adapter the GroupChatInterface callback through which avatar taps
        // reach onAvatarClick.
        groupChatsAdapter = new GroupChatsAdapter(getContext(),getActivity().getLayoutInflater(),this);
        lstGroups.setAdapter(groupChatsAdapter);

        lstGroups.setOnItemClickListener(this);
        lstGroups.setOnItemLongClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        btnRefresh.setOnClickListener(this);

        return view;
    }

    @Override
    public void showRefreshing() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void showGroups(List<GroupChatItem> groupItems) {
        groupChatsAdapter.addItems(groupItems);
        // Listeners from an earlier load are detached first. Otherwise each refresh would add
        // another listener per group, and old ones would keep updating items no longer in the
        // list.
        for (Map.Entry<Query, ValueEventListener> listener : lastMessageListeners.entrySet()) {
            listener.getKey().removeEventListener(listener.getValue());
        }
        lastMessageListeners.clear();
        for (final GroupChatItem groupChatItem : groupItems) {
            // Ordering by timestamp and keeping the last child leaves at most one message in the
            // snapshot, the newest. For example, messages stamped 10, 25 and 40 yield only the one
            // at 40.
            Query lastMessage = databaseReference.child("rooms").child(groupChatItem.getGroup().getId()).child("messages").orderByChild("timestamp").limitToLast(1);
            // addValueEventListener returns the listener it was given, so the map holds the same
            // object that removeEventListener later needs.
            lastMessageListeners.put(lastMessage, lastMessage.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A room with no messages gives a snapshot that does not exist, so the row
                    // keeps the null last message the presenter set.
                    if (dataSnapshot.exists()){
                        // Because of limitToLast(1), the first child is the only child.
                        DataSnapshot item = dataSnapshot.getChildren().iterator().next();
                        GroupMessage message = item.getValue(GroupMessage.class);
                        // Stores the message on the item and passes the group id so the adapter
                        // can find and refresh that row.
                        groupChatItem.setLastMessage(message);
                        groupChatsAdapter.updateMessage(groupChatItem.getGroup().getId(), message);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            }));
        }
    }

    @Override
    public void checkAdmin(User admin, ImageView imgAdminAvatar, TextView txtAdminName, ImageView imgDeleteGroup, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutReports, RelativeLayout layoutBlockedUsers, Group group) {
        try {
            // Acts only while the fragment is attached and a properties dialog is open.
            if (isAdded() && admin != null && detailDialog.isShowing()) {
                // Registers an OkHttp-backed URL loader so Glide fetches the image through a
                // client built from BaseClient's OkHttp builder.
                Glide.get(imgAdminAvatar.getContext()).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
                // The URL is the storage base URL with the admin's avatar path appended. The image
                // is cropped to a circle, and the small avatar drawable is shown until it loads.
                Glide.with(imgAdminAvatar.getContext())
                        .load(BaseClient.getStorageUrl() + admin.getAvatarUrl())
                        .placeholder(R.drawable.avatar_user_small)
                        .dontAnimate()
                        .bitmapTransform(new CropCircleTransformation(Glide.get(imgAdminAvatar.getContext()).getBitmapPool()))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imgAdminAvatar);
                txtAdminName.setText(admin.getNickname());
                // Compares the admin's id with the id of the User saved under the USER key in
                // shared preferences. Only on a match does the delete icon appear and reports and
                // blocked users get loaded.
                if (admin.getId().equals(SharedPrefUtil.getObject("USER", User.class, getContext()).getId())) {
                    imgDeleteGroup.setVisibility(View.VISIBLE);
                    imgDeleteGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDeleteGroupDialog(group);
                        }
                    });
                    // if user is admin then check reports and blocked users
                    presenter.loadReportsAndBlockedUsers(txtReports, txtBlockedUsers, layoutBlockedUsers, layoutReports, group);
                } else {
                    // For any other user the delete icon stays out of the dialog.
                    imgDeleteGroup.setVisibility(View.GONE);
                }
            }
        } catch (Exception e){
        }
    }

    @Override
    public void showUserCounts(TextView txtUsersCount, Long numberOfUsers) {
        // Drops the count if the fragment detached or the dialog closed before the request
        // finished.
        if (isAdded() && detailDialog != null && detailDialog.isShowing())
            txtUsersCount.setText(Long.toString(numberOfUsers));
    }

    @Override
    public void showReportsAndblockedUsers(ReportsAndBlockedUsers reportsAndBlockedUsers, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutBlockedUsers, RelativeLayout layoutReports) {
        if (isAdded() && detailDialog != null && detailDialog.isShowing()) {
            // Both rows are made visible only here, which is reached only through the admin branch
            // of checkAdmin.
            layoutReports.setVisibility(View.VISIBLE);
            // Counts are list sizes. For example, 3 reports shows "3" on the requests background,
            // while 0 shows "0" on the none background.
            txtReports.setText(String.valueOf(reportsAndBlockedUsers.getReports().size()));
            if (reportsAndBlockedUsers.getReports().isEmpty()) {
                txtReports.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bkg_request_none));
            } else {
                txtReports.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bkg_requests));
            }
            layoutBlockedUsers.setVisibility(View.VISIBLE);
            txtBlockedUsers.setText(String.valueOf(reportsAndBlockedUsers.getBlockedUsers().size()));
            if (reportsAndBlockedUsers.getBlockedUsers().isEmpty()) {
                txtBlockedUsers.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bkg_request_none));
            } else {
                txtBlockedUsers.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bkg_requests));
            }
        }
    }

    @Override
    public void hidePropertiesDialog() {
        // Called by the presenter after a group removal succeeds; does nothing if no dialog is
        // open.
        if (isAdded() && detailDialog != null && detailDialog.isShowing())
            detailDialog.dismiss();
    }

    @Override
    public void onAvatarClick(final Group group) {
        // Each tap builds a fresh dialog and stores it in detailDialog, which the presenter
        // callbacks check before touching its views.
        detailDialog = new Dialog(getContext());
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailDialog.setContentView(R.layout.dialog_group_properties);
        ImageView imgGroupAvatar = (ImageView)detailDialog.findViewById(R.id.img_group_avatar);
        ImageView imgCategory = (ImageView)detailDialog.findViewById(R.id.img_category);
        final ImageView imgAdminAvatar = (ImageView)detailDialog.findViewById(R.id.img_admin_avatar);
        ImageView imgDeleteGroup = (ImageView)detailDialog.findViewById(R.id.img_delete);
        TextView txtGroupName = (TextView)detailDialog.findViewById(R.id.txt_group_name);
        TextView txtGroupCategory = (TextView)detailDialog.findViewById(R.id.txt_category);
        TextView txtLocation = (TextView)detailDialog.findViewById(R.id.txt_location);
        final TextView txtAdminName = (TextView)detailDialog.findViewById(R.id.txt_admin_name);
        final TextView txtInvitedUsers = (TextView)detailDialog.findViewById(R.id.txt_users);
        final TextView txtPublicUsers = (TextView)detailDialog.findViewById(R.id.txt_public_users);
        final TextView txtReports = (TextView)detailDialog.findViewById(R.id.txt_reports_count);
        final TextView txtBlockedUsers = (TextView)detailDialog.findViewById(R.id.txt_blocked_users);
        final TextView txtMessagesCount = (TextView)detailDialog.findViewById(R.id.txt_message_count);
        final RelativeLayout layoutInvitedUsers = (RelativeLayout)detailDialog.findViewById(R.id.layout_invited_users);
        final RelativeLayout layoutPublicUsers = (RelativeLayout)detailDialog.findViewById(R.id.layout_public_users);
        final RelativeLayout layoutReports = (RelativeLayout)detailDialog.findViewById(R.id.layout_reports);
        final RelativeLayout layoutBlockedUsers = (RelativeLayout)detailDialog.findViewById(R.id.layout_blocked_users);

        txtGroupName.setText(group.getName());
        txtLocation.setText(group.getDisplayLocation());

        // load group avatar
        Glide.get(imgGroupAvatar.getContext()).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
        // Center-cropped with no placeholder; the RESULT strategy caches the transformed image on
        // disk.
        Glide.with(imgGroupAvatar.getContext())
                .load(BaseClient.getStorageUrl() + group.getAvatarUrl())
                .bitmapTransform(new CenterCrop(imgGroupAvatar.getContext()))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(imgGroupAvatar);

        // load group category
        Utils.setCategory(txtGroupCategory, imgCategory, group.getCategoryId());

        // set admin info
        presenter.loadAdmin(imgAdminAvatar, group.getCreatorId(), txtAdminName, imgDeleteGroup, txtReports, txtBlockedUsers, layoutReports, layoutBlockedUsers, group);

        // set messages count
        presenter.loadMessagesCount(txtMessagesCount);


        // The type "private" fills the invited-users row and hides the public one; any other type
        // fills the public row and hides the invited one. Both rows open the same member list.
        if (group.getType().equals("private")){
            // set invented users count
            presenter.loadUsersCount(group.getId(), txtInvitedUsers);
            layoutInvitedUsers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the properties dialog before leaving the screen.
                    if (detailDialog != null && detailDialog.isShowing())
                        detailDialog.dismiss();
                    // Saves pager item 1 in shared preferences before handing the group to the
                    // activity to show its members.
                    SharedPrefUtil.setViewPagerItem(1, getContext());
                    callback.openGroupMembers(group);
                }
            });
            layoutPublicUsers.setVisibility(View.GONE);
        } else {
            // set public users count
            presenter.loadUsersCount(group.getId(), txtPublicUsers);
            layoutPublicUsers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detailDialog != null && detailDialog.isShowing())
                        detailDialog.dismiss();
                    SharedPrefUtil.setViewPagerItem(1, getContext());
                    callback.openGroupMembers(group);
                }
            });
            layoutInvitedUsers.setVisibility(View.GONE);
        }

        detailDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the tapped item from the clicked AdapterView's adapter, which is
        // groupChatsAdapter, and opens that group's chat.
        callback.startGroupChat(((GroupChatItem) parent.getAdapter().getItem(position)).getGroup());
    }

    @Override
    public void onRefresh() {
        presenter.loadGroups();
    }

    @Override
    public void onClick(View v) {
        // The empty-state button is the only view given this listener, so the switch needs a
        // single case.
        switch (v.getId()){
            case R.id.btn_empty:
                presenter.loadGroups();
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so no item click follows it.
        showDeleteGroupDialog(((GroupChatItem)groupChatsAdapter.getItem(position)).getGroup());

        return true;
    }

    public void showDeleteGroupDialog(final Group group){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        presenter.removeGroup(group);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The prompt is the delete string, the group name in single quotes, the your-groups string
        // and a question mark.
        builder.setMessage(getString(R.string.are_you_sure_to_delete_group) + " " + "'"+ group.getName() + "'" + " " + getString(R.string.your_groups) +  "?").setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * The rows' message listeners go with the view; the next showGroups attaches them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (Map.Entry<Query, ValueEventListener> listener : lastMessageListeners.entrySet()) {
            listener.getKey().removeEventListener(listener.getValue());
        }
        lastMessageListeners.clear();
    }

    @Override
    public void showError() {
        // Shown when the presenter's group load fails.
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }
}
