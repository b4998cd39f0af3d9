/*
 * Shows a list of search-result groups and, when a group avatar is tapped, a details dialog that
 * is filled in step by step as presenter requests come back. The presenter pushes the group list
 * through showGroups. Tapping a row joins the group directly, while tapping an avatar opens the
 * dialog. The dialog is filled as a chain: showPropertiesDialog asks the presenter for the
 * creator, checkAdmin receives it, and only when the creator is the stored current user does it
 * ask for reports and blocked users, which arrive in showReportsAndblockedUsers. Each callback
 * touches the dialog only while the fragment is added and the dialog is showing.
 */
package com.drarodor.chapp.gui.search;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.adapter.CategoryGroupsAdapter;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;

import java.io.InputStream;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * A simple {@link Fragment} subclass.
 */
public class SearchGroupMapListFragment extends BaseFragment<SearchContracts.SearchGroupMapListPresenter> implements SearchContracts.SearchGroupMapListView, CategoryGroupsAdapter.CategoryGroupsInterface, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Host activity, set in onAttach and used to switch to the map, open group members and start a
     * chat.
     */
    private SearchActivityInterface callback;

    //UI
    private ListView lstGroups;
    private ImageView imgEmpty;
    /**
     * The most recently opened details dialog; each avatar tap replaces it, and the asynchronous
     * callbacks check that it is still showing before writing to the views passed along with their
     * requests.
     */
    private Dialog detailDialog;
    private ProgressBar progressBar;
    //
    private CategoryGroupsAdapter groupsAdapter;

    public SearchGroupMapListFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment with no arguments, since all of its data comes from the presenter.
     */
    public static SearchGroupMapListFragment newInstance() {
        SearchGroupMapListFragment fragment = new SearchGroupMapListFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time if the host does not implement SearchActivityInterface, so every
        // later use of callback can assume it is set.
        if (context instanceof SearchActivityInterface) {
            callback = (SearchActivityInterface) context;
        } else {
            throw new IllegalArgumentException(context + " should implement " + SearchActivityInterface.class.getSimpleName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_group_map_list, container, false);

        // UI
        lstGroups = (ListView) view.findViewById(R.id.lst_groups);
        imgEmpty = (ImageView) view.findViewById(R.id.img_empty_list);
        // The empty-state image takes the list's place whenever the adapter has no items.
        lstGroups.setEmptyView(imgEmpty);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // The fragment passes itself as the adapter's interface, so avatar taps inside a row come
        // back through onGroupAvatarClicked.
        groupsAdapter = new CategoryGroupsAdapter(getContext(), getActivity().getLayoutInflater(), this);
        lstGroups.setAdapter(groupsAdapter);
        lstGroups.setOnItemClickListener(this);

        // Without this, onCreateOptionsMenu is not called and the map item never appears.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the map item is handled here, and even then the superclass result is still
        // returned.
        switch (item.getItemId()) {
            case R.id.menu_map:
                callback.showGroupMapFromList();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showGroups(List<Group> groups) {
        // Called from the presenter's subscribe with its stored search results.
        groupsAdapter.addGroups(groups);
    }

    @Override
    public void onGroupAvatarClicked(Group group) {
        showPropertiesDialog(group);
    }

    /**
     * Builds and shows a new details dialog for the group, and does nothing when the fragment is
     * not attached because getContext would then have no context to build it with. Name, location,
     * avatar and category are set right away. The admin, the member count and, for the group's
     * creator, the report and blocked-user counts are filled in later by presenter callbacks,
     * which write into the views passed to them here.
     */
    private void showPropertiesDialog(final Group group) {
        if (isAdded()) {

            detailDialog = new Dialog(getContext());
            detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            detailDialog.setContentView(R.layout.dialog_group_properties_with_button);

            ImageView imgGroupAvatar = (ImageView) detailDialog.findViewById(R.id.img_group_avatar);
            ImageView imgCategory = (ImageView) detailDialog.findViewById(R.id.img_category);
            ImageView imgAdminAvatar = (ImageView) detailDialog.findViewById(R.id.img_admin_avatar);
            final ImageView imgDeleteGroup = (ImageView) detailDialog.findViewById(R.id.img_delete);
            TextView txtGroupName = (TextView) detailDialog.findViewById(R.id.txt_group_name);
            TextView txtGroupCategory = (TextView) detailDialog.findViewById(R.id.txt_category);
            TextView txtLocation = (TextView) detailDialog.findViewById(R.id.txt_location);
            TextView txtAdminName = (TextView) detailDialog.findViewById(R.id.txt_admin_name);
            TextView txtInvitedUsers = (TextView) detailDialog.findViewById(R.id.txt_users);
            TextView txtPublicUsers = (TextView) detailDialog.findViewById(R.id.txt_public_users);
            final TextView txtReports = (TextView) detailDialog.findViewById(R.id.txt_reports_count);
            final TextView txtBlockedUsers = (TextView) detailDialog.findViewById(R.id.txt_blocked_users);
            TextView txtMessagesCount = (TextView) detailDialog.findViewById(R.id.txt_message_count);
            RelativeLayout layoutInvitedUsers = (RelativeLayout) detailDialog.findViewById(R.id.layout_invited_users);
            RelativeLayout layoutPublicUsers = (RelativeLayout) detailDialog.findViewById(R.id.layout_public_users);
            final RelativeLayout layoutReports = (RelativeLayout) detailDialog.findViewById(R.id.layout_reports);
            final RelativeLayout layoutBlockedUsers = (RelativeLayout) detailDialog.findViewById(R.id.layout_blocked_users);
            Button btnStart = (Button) detailDialog.findViewById(R.id.btn_start_chat);
            // set text fields
            txtGroupName.setText(group.getName());
            txtLocation.setText(group.getDisplayLocation());

            // set the group image:
            Glide.get(imgGroupAvatar.getContext())
                    .register(GlideUrl.class, InputStream.class,
                            new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
            // The avatar path is appended to the storage base URL, and the placeholder stays in
            // place until the load finishes.
            Glide.with(imgGroupAvatar.getContext())
                    .load(BaseClient.getStorageUrl() + group.getAvatarUrl())
                    .placeholder(R.drawable.avatar_group)
                    .dontAnimate()
                    .bitmapTransform(new CenterCrop(imgGroupAvatar.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgGroupAvatar);

            // set the category image:

            Utils.setCategory(txtGroupCategory, imgCategory, group.getCategoryId());

            // Starts the chain that fills the admin row; the group and the report and blocked-user
            // views travel with the request so checkAdmin can continue the chain without its own
            // references to them.
            presenter.loadAdmin(imgAdminAvatar, group.getCreatorId(), txtAdminName, imgDeleteGroup, txtReports, txtBlockedUsers, layoutReports, layoutBlockedUsers, group);

            presenter.loadMessagesCount(txtMessagesCount);
            // Only the exact type "private" counts as private, and any other value takes the
            // public branch. Private groups show their count in the invited-users row and others
            // in the public-users row, and the row not used is hidden. Either row, when tapped,
            // closes the dialog first and then opens the group's member list.
            if (group.getType().equals("private")) {
                presenter.loadUsersCount(group.getId(), txtInvitedUsers);
                layoutInvitedUsers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (detailDialog != null && detailDialog.isShowing()) {
                            detailDialog.dismiss();
                        }
                        callback.openGroupMembers(group);
                    }
                });
                layoutPublicUsers.setVisibility(View.GONE);

            } else {
                presenter.loadUsersCount(group.getId(), txtPublicUsers);
                layoutPublicUsers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (detailDialog != null && detailDialog.isShowing()) {
                            detailDialog.dismiss();
                        }
                        callback.openGroupMembers(group);
                    }
                });
                layoutInvitedUsers.setVisibility(View.GONE);
            }
            // Joining goes through the presenter, and the chat opens only after the server call
            // succeeds, through startGroupChat.
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.addGroup(group);
                }
            });

            detailDialog.show();
        }
    }

    /**
     * Second step of the dialog chain, called with the group's creator. It does nothing unless the
     * fragment is added, the creator was found and the dialog is still open. The delete icon and
     * the report and blocked-user counts are offered only when the creator's id equals the id of
     * the user stored under "USER" in shared preferences, and for anyone else the icon is hidden.
     * Any exception thrown here is caught and ignored.
     */
    @Override
    public void checkAdmin(User admin, ImageView imgAdminAvatar, TextView txtAdminName, final ImageView imgDeleteGroup, TextView txtReports, TextView txtBlockedUsers, final RelativeLayout layoutReports, final RelativeLayout layoutBlockedUsers, final Group group) {
        try {
            if (isAdded()) {
                if (admin != null) {
                    if (detailDialog.isShowing()) {
                        // set the user image:
                        Glide.get(imgAdminAvatar.getContext())
                                .register(GlideUrl.class, InputStream.class,
                                        new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
                        Glide.with(imgAdminAvatar.getContext())
                                .load(BaseClient.getStorageUrl() + admin.getAvatarUrl())
                                .placeholder(R.drawable.avatar_user_small)
                                .dontAnimate()
                                .bitmapTransform(new CropCircleTransformation(Glide.get(imgAdminAvatar.getContext()).getBitmapPool()))
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(imgAdminAvatar);

                        txtAdminName.setText(admin.getNickname());

                        if (admin.getId().equals(SharedPrefUtil.getObject("USER", User.class, getContext()).getId())) {
                            imgDeleteGroup.setVisibility(View.VISIBLE);
                            imgDeleteGroup.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showDeleteGroupDialog(group);
                                }
                            });
                            presenter.loadReportsAndBlockedUsers(txtReports, txtBlockedUsers, layoutBlockedUsers, layoutReports, group);
                        } else {
                            imgDeleteGroup.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows the count the presenter computed, and drops results that arrive after the dialog has
     * closed.
     */
    @Override
    public void showUserCounts(TextView txtUsersCount, Long numberOfUsers) {
        if (isAdded() && detailDialog != null && detailDialog.isShowing()) {
            txtUsersCount.setText(Long.toString(numberOfUsers));
        }
    }

    /**
     * Makes both rows visible and sets each count with a badge chosen by emptiness: zero reports
     * show "0" on bkg_request_none, while three reports show "3" on bkg_requests. Blocked users
     * follow the same rule.
     */
    @Override
    public void showReportsAndblockedUsers(ReportsAndBlockedUsers reportsAndBlockedUsers, final TextView txtReports, final TextView txtBlockedUsers, final RelativeLayout layoutBlockedUsers, final RelativeLayout layoutReports) {
        if(isAdded() && detailDialog != null && detailDialog.isShowing()) {
            layoutReports.setVisibility(View.VISIBLE);
            txtReports.setText(String.valueOf(reportsAndBlockedUsers.getReports().size()));
            if (reportsAndBlockedUsers.getReports().isEmpty()) {
                txtReports.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bkg_request_none));
            } else {
                txtReports.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bkg_requests));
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



    /**
     * Asks for confirmation before removing the user from the group. Yes has the presenter remove
     * the current user from the group, and No only closes the confirmation. The message is built
     * from the first string, the group name in single quotes, the second string and a question
     * mark.
     */
    public void showDeleteGroupDialog(final Group group) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        presenter.removeGroup(group);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.are_you_sure_to_delete_group) + " '" + group.getName() + "' " + getString(R.string.your_groups) + "?").setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * Called by the presenter after a successful removal; it is guarded because the fragment or
     * the dialog may be gone by then.
     */
    @Override
    public void hidePropertiesDialog() {
        if (isAdded() && detailDialog != null && detailDialog.isShowing()) {
            detailDialog.dismiss();
        }
    }

    /**
     * Called after a successful join, and hands navigation to the host activity.
     */
    @Override
    public void startGroupChat(Group group) {
        callback.startGroupChat(group);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Tapping a row joins the group without showing details, and the chat opens once the
     * presenter's join call succeeds.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        presenter.addGroup((Group) groupsAdapter.getItem(position));
    }
}
