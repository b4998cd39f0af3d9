/*
 * Shows a category's groups in a list and a properties dialog for each group, wired to a
 * GroupsByCategoryPresenter and to the host activity through GroupsByCategoryInterface. Tapping a
 * row asks the presenter to join the group, and when the join succeeds the host opens the chat.
 * Tapping an avatar builds the dialog, fills its static fields at once and asks the presenter for
 * admin, message and member data. The presenter's answers come back through the view callbacks,
 * which write into the dialog's widgets only while the fragment is added and the dialog is still
 * showing.
 */
package com.drarodor.chapp.gui.main.groupsarround;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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

public class GroupsByCategoryFragment extends BaseFragment<GroupsByCategoryContracts.GroupsByCategoryPresenter> implements GroupsByCategoryContracts.GroupsByCategoryView, CategoryGroupsAdapter.CategoryGroupsInterface, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Host activity set in onAttach; it receives the title, chat-start and member-list requests.
     */
    private GroupsByCategoryInterface callback;

    private ListView lstGroups;
    private ImageView imgEmpty;
    private CategoryGroupsAdapter groupsAdapter;
    /**
     * Most recently built properties dialog. The callbacks check it so that late responses do not
     * touch a dialog that was already closed.
     */
    private Dialog detailDialog;

    public static GroupsByCategoryFragment newInstance() {
        return new GroupsByCategoryFragment();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement GroupsByCategoryInterface; otherwise attaching fails with an
        // IllegalArgumentException that names the context.
        if (context instanceof GroupsByCategoryInterface) {
            callback = (GroupsByCategoryInterface) context;
        } else {
            throw new IllegalArgumentException(context + " should implement " + GroupsByCategoryInterface.class.getSimpleName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_group, container, false);
        lstGroups = (ListView) view.findViewById(R.id.lst_groups);
        imgEmpty = (ImageView) view.findViewById(R.id.img_empty_list);
        // imgEmpty is shown in place of the list whenever the adapter has no items.
        lstGroups.setEmptyView(imgEmpty);
        // Passing this lets the adapter report avatar taps back through onGroupAvatarClicked.
        groupsAdapter = new CategoryGroupsAdapter(getContext(), getActivity().getLayoutInflater(), this);
        lstGroups.setAdapter(groupsAdapter);
        lstGroups.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onGroupAvatarClicked(Group group) {
        showGroupDetail(group);
    }

    @Override
    public void showTitle(String categoryName) {
        callback.setTitle(categoryName);
    }

    @Override
    public void showGroups(List<Group> groups) {
        groupsAdapter.addGroups(groups);
    }

    @Override
    public void startGroupChat(Group group) {
        callback.startGroupChat(group);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row tap joins the group straight away, without the dialog; the chat opens once the
        // presenter calls startGroupChat.
        presenter.addGroup((Group) groupsAdapter.getItem(position));
    }

    private void showGroupDetail(final Group group) {

        // A detached fragment has no context to build the dialog with, so the tap is ignored.
        if (!isAdded()) {
            return;
        }

        // Each call builds a new dialog and overwrites detailDialog, so callbacks from an earlier
        // dialog check the newest one.
        detailDialog = new Dialog(getContext());
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailDialog.setContentView(R.layout.dialog_group_properties_with_button);
        ImageView imgGroupAvatar = (ImageView) detailDialog.findViewById(R.id.img_group_avatar);
        ImageView imgCategory = (ImageView) detailDialog.findViewById(R.id.img_category);
        ImageView imgAdminAvatar = (ImageView) detailDialog.findViewById(R.id.img_admin_avatar);
        ImageView imgDeleteGroup = (ImageView) detailDialog.findViewById(R.id.img_delete);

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
        final Button btnStart = (Button) detailDialog.findViewById(R.id.btn_start_chat);

        txtGroupName.setText(group.getName());
        txtLocation.setText(group.getDisplayLocation());

        // Registers an OkHttp loader built from BaseClient's client builder so that Glide fetches
        // the avatar through that client. This runs every time the dialog opens.
        Glide.get(imgGroupAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
        // The avatar URL is the storage base URL followed by the group's avatar path. The
        // placeholder shows until the image loads, and the centre-cropped result is what goes into
        // the disk cache.
        Glide.with(imgGroupAvatar.getContext())
                .load(BaseClient.getStorageUrl() + group.getAvatarUrl())
                .placeholder(R.drawable.avatar_group)
                .dontAnimate()
                .bitmapTransform(new CenterCrop(imgGroupAvatar.getContext()))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(imgGroupAvatar);

        // Category text and icon are both set from the group's category id.
        Utils.setCategory(txtGroupCategory, imgCategory, group.getCategoryId());

        // These loads finish later, and their callbacks fill the widgets passed here, which can
        // happen after the dialog below is shown.
        presenter.loadAdmin(imgAdminAvatar, group.getCreatorId(), txtAdminName, imgDeleteGroup, txtReports, txtBlockedUsers, layoutReports, layoutBlockedUsers, group);
        presenter.loadMessagesCount(txtMessagesCount);
        // Private groups show their count in the invited-users row and all other groups in the
        // public-users row, and the unused row is hidden.
        if (group.getType().equals("private")) {
            presenter.loadUsersCount(group.getId(), txtInvitedUsers);
            layoutInvitedUsers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the properties dialog before the host opens the member list.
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
        // Uses the same join path as a row tap in the list.
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.addGroup(group);
            }
        });

        detailDialog.show();

    }

    @Override
    public void checkAdmin(User admin, ImageView imgAdminAvatar, TextView txtAdminName, ImageView imgDeleteGroup, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutReports, RelativeLayout layoutBlockedUsers, final Group group) {
        try {
            // Stops when the fragment is detached, no user came back, or the dialog was closed
            // before the response arrived.
            if (!isAdded() || admin == null || !detailDialog.isShowing()) {
                return;
            }
            Glide.get(imgAdminAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
            // The admin avatar is cropped to a circle using Glide's bitmap pool.
            Glide.with(imgAdminAvatar.getContext())
                    .load(BaseClient.getStorageUrl() + admin.getAvatarUrl())
                    .placeholder(R.drawable.avatar_user_small)
                    .dontAnimate()
                    .bitmapTransform(new CropCircleTransformation(Glide.get(imgAdminAvatar.getContext()).getBitmapPool()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgAdminAvatar);
            txtAdminName.setText(admin.getNickname());

            // Admin controls appear only when the creator's id equals the id of the user stored
            // under "USER" in shared preferences. In that case the delete icon is shown and
            // reports and blocked users are requested; otherwise the icon is hidden.
            if (admin.getId().equals(SharedPrefUtil.getObject("USER", User.class, getContext()).getId())) {
                imgDeleteGroup.setVisibility(View.VISIBLE);
                imgDeleteGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteGroupDialog(group);
                    }
                });
                // Compared with this method's own parameters, the two layouts are passed in
                // swapped order, matching the presenter's signature.
                presenter.loadReportsAndBlockedUsers(txtReports, txtBlockedUsers, layoutBlockedUsers, layoutReports, group);
            } else {
                imgDeleteGroup.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void showUserCounts(TextView txtUsersCount, Long numberOfUsers) {
        // Skips the update when the dialog has been closed or the fragment detached, since the
        // count can arrive late.
        if (isAdded() && detailDialog != null && detailDialog.isShowing()) {
            txtUsersCount.setText(Long.toString(numberOfUsers));
        }
    }

    @Override
    public void showReportsAndblockedUsers(ReportsAndBlockedUsers reportsAndBlockedUsers, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutBlockedUsers, RelativeLayout layoutReports) {
        if (isAdded() && detailDialog != null && detailDialog.isShowing()) {
            // Both rows are made visible here, and checkAdmin requests this data only for the
            // group's creator.
            layoutReports.setVisibility(View.VISIBLE);
            txtReports.setText(String.valueOf(reportsAndBlockedUsers.getReports().size()));
            // An empty list shows 0 on the none background, while 3 reports show 3 on the requests
            // background; blocked users follow the same rule below.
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

    /**
     * Asks for confirmation before removing the group, naming it in the question.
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
        // The message joins the two string resources around the group name in single quotes and
        // ends with a question mark.
        builder.setMessage(getString(R.string.are_you_sure_to_delete_group) + " '" + group.getName() + "' " + getString(R.string.your_groups) + "?").setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    @Override
    public void hidePropertiesDialog() {
        // Guarded because the user may already have closed the dialog, or the fragment may have
        // detached, before the presenter calls back.
        if (isAdded() && detailDialog != null && detailDialog.isShowing()) {
            detailDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {

    }
}
