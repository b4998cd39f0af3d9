/*
 * Lets the user search for groups by name and inspect a result in a properties dialog. Typing more
 * than two characters in the name field asks the inherited presenter to search, and results come
 * back through showGroups into the list adapter. Tapping a row, or the dialog's start button, asks
 * the presenter to add that group. Tapping an avatar builds the dialog, fills what the Group
 * already holds, and passes the dialog's views to the presenter, whose answers return through
 * checkAdmin, showUserCounts and showReportsAndblockedUsers. Those callbacks share detailDialog
 * and update only while it is still showing.
 */
package com.drarodor.chapp.gui.search;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.drarodor.chapp.adapter.SearchGroupsAdapter;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;

import java.io.InputStream;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Serves as the view side of the search contract as well as the list's item listener and the
 * adapter's avatar listener; its View.OnClickListener method is empty.
 */
public class SearchGroupFragment extends BaseFragment<SearchContracts.SearchGroupPresenter> implements SearchContracts.SearchGroupView, AdapterView.OnItemClickListener, SearchGroupsAdapter.SearchGroupAdapterInterface, View.OnClickListener {

    /**
     * Created in onCreateView, so the presenter callbacks that touch it assume the view already
     * exists.
     */
    private SearchGroupsAdapter adapter;
    private EditText txtGroupName;
    private ListView lstGroups;
    private ProgressBar progressBar;
    /**
     * The host activity, stored in onAttach; title changes, navigation to group members and chat
     * start all go through it.
     */
    private SearchActivityInterface callback;
    /**
     * The most recently built properties dialog, null until the first avatar tap. The asynchronous
     * callbacks check isShowing so that late answers for a dismissed dialog are dropped.
     */
    private Dialog detailDialog;

    /**
     * Takes no arguments, so the fragment needs no argument bundle to rebuild itself.
     */
    public static SearchGroupFragment newInstance() {
        SearchGroupFragment fragment = new SearchGroupFragment();
        return fragment;
    }

    public SearchGroupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time when the host activity does not implement SearchActivityInterface,
        // before any later use of callback can fail.
        if (!(context instanceof SearchActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement "
                    + SearchActivityInterface.class.getSimpleName());
        }

        this.callback = (SearchActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_group, container, false);

        this.txtGroupName = (EditText) view.findViewById(R.id.txt_name);
        this.lstGroups = (ListView) view.findViewById(R.id.lst_groups);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Passing this as the adapter's interface is what routes avatar taps back to
        // onAvatarClick.
        adapter = new SearchGroupsAdapter(getContext(), getActivity(), this);
        lstGroups.setAdapter(adapter);
        txtGroupName.addTextChangedListener(new mTextWatcher(txtGroupName));
        lstGroups.setOnItemClickListener(this);

        // Relies on onAttach having already set callback, which the fragment lifecycle guarantees
        // before onCreateView.
        callback.setTitle(getString(R.string.search_for_group));

        return view;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item at the tapped position is cast to Group and handed to the presenter,
        // the same call the dialog's start button makes.
        presenter.addGroup((Group) adapter.getItem(position));
    }

    @Override
    public void onAvatarClick(Group group) {
        showPropertiesDialog(group);
    }

    /**
     * Builds a new Dialog on every call and replaces detailDialog with it. Nothing is shown if the
     * fragment is not attached, because getContext would then have no context to build with. Name,
     * location, avatar and category come straight from the Group, while admin, member count,
     * message count and reports are fetched by the presenter, which is given the views to fill.
     */
    private void showPropertiesDialog(final Group group) {

        if (isAdded()) {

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
            TextView txtReports = (TextView) detailDialog.findViewById(R.id.txt_reports_count);
            TextView txtBlockedUsers = (TextView) detailDialog.findViewById(R.id.txt_blocked_users);
            TextView txtMessagesCount = (TextView) detailDialog.findViewById(R.id.txt_message_count);


            RelativeLayout layoutInvitedUsers = (RelativeLayout) detailDialog.findViewById(R.id.layout_invited_users);
            RelativeLayout layoutPublicUsers = (RelativeLayout) detailDialog.findViewById(R.id.layout_public_users);
            RelativeLayout layoutReports = (RelativeLayout) detailDialog.findViewById(R.id.layout_reports);
            RelativeLayout layoutBlockedUsers = (RelativeLayout) detailDialog.findViewById(R.id.layout_blocked_users);

            Button btnStart = (Button) detailDialog.findViewById(R.id.btn_start_chat);

            txtGroupName.setText(group.getName());
            txtLocation.setText(group.getDisplayLocation());

            // Registers a loader so Glide downloads through the OkHttp client built by BaseClient
            // rather than its default stack; this happens again on each dialog open.
            Glide.get(imgGroupAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
            // The image address is the storage base URL followed by the group's avatar path. The
            // placeholder shows while loading, and RESULT caches the center-cropped image on disk.
            Glide.with(imgGroupAvatar.getContext()).load(BaseClient.getStorageUrl() + group.getAvatarUrl())
                    .placeholder(R.drawable.avatar_group).dontAnimate()
                    .bitmapTransform(new CenterCrop(imgGroupAvatar.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgGroupAvatar);

            Utils.setCategory(txtGroupCategory, imgCategory, group.getCategoryId());
            // The answer comes back through checkAdmin together with the same view references
            // passed here.
            presenter.loadAdmin(imgAdminAvatar, group.getCreatorId(), txtAdminName, imgDeleteGroup, txtReports, txtBlockedUsers, layoutReports, layoutBlockedUsers, group);
            presenter.loadMessagesCount(txtMessagesCount);


            // A type of exactly "private" shows the invited-users row; any other value shows the
            // public-users row. Either way the count goes into the row that stays visible.
            if (group.getType().equals("private")) {
                presenter.loadUsersCount(group.getId(), txtInvitedUsers);
                layoutInvitedUsers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is closed before navigating so it does not stay over the
                        // member list.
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

            // The dialog stays open after this tap; the presenter can close it through
            // hidePropertiesDialog.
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
     * Answer to presenter.loadAdmin. It acts only when the admin was found and the dialog is still
     * showing. It fills the admin's avatar and nickname, then compares the admin's id with the id
     * of the user stored under "USER" in shared preferences. When they match, the delete icon
     * appears and reports and blocked users are requested; otherwise the icon is hidden.
     */
    @Override
    public void checkAdmin(final User admin, ImageView imgAdminAvatar, TextView txtAdminName, ImageView imgDeleteGroup, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutReports, RelativeLayout layoutBlockedUsers, final Group group) {

        try {
            if (isAdded() && admin != null && detailDialog.isShowing()) {
                Glide.get(imgAdminAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                        new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
                // Same loader registration as for the group avatar, then a circular crop that
                // draws its bitmaps from Glide's shared bitmap pool.
                Glide.with(imgAdminAvatar.getContext()).load(BaseClient.getStorageUrl() + admin.getAvatarUrl())
                        .placeholder(R.drawable.avatar_user_small).dontAnimate()
                        .bitmapTransform(new CropCircleTransformation(Glide.get(imgAdminAvatar.getContext()).getBitmapPool()))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imgAdminAvatar);

                txtAdminName.setText(admin.getNickname());

                if (admin.getId().equals(SharedPrefUtil.getObject("USER", User.class, this.getContext()).getId())) {

                    imgDeleteGroup.setVisibility(View.VISIBLE);
                    imgDeleteGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDeleteGroupDialog(group);
                        }
                    });

                    // Only the group's creator triggers this request, whose result arrives in
                    // showReportsAndblockedUsers.
                    presenter.loadReportsAndBlockedUsers(txtReports, txtBlockedUsers, layoutBlockedUsers, layoutReports, group);

                } else {
                    imgDeleteGroup.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void showUserCounts(TextView txtUsersCount, Long numberOfUsers) {
        // A count arriving after the dialog was dismissed or the fragment detached is ignored.
        if (isAdded() && detailDialog != null && detailDialog.isShowing()) {
            txtUsersCount.setText(Long.toString(numberOfUsers));
        }
    }

    @Override
    public void showReportsAndblockedUsers(final ReportsAndBlockedUsers reportsAndBlockedUsers, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutBlockedUsers, RelativeLayout layoutReports) {
        if (isAdded() && detailDialog != null && detailDialog.isShowing()) {
            layoutReports.setVisibility(View.VISIBLE);
            // The shown numbers are list sizes. For example, three reports show "3" on the
            // bkg_requests background, while an empty list shows "0" on bkg_request_none; blocked
            // users follow the same rule.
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

    /**
     * Asks for confirmation before deleting a group. On yes, the presenter receives the group and
     * the trimmed text of the search field, which is this fragment's txtGroupName field and not
     * the dialog's name label.
     */
    public void showDeleteGroupDialog(final Group group) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        presenter.removeGroup(group, txtGroupName.getText().toString().trim());
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The message reads as the delete prompt, the group name in single quotes, the your_groups
        // string and a question mark.
        builder.setMessage(getString(R.string.are_you_sure_to_delete_group) + " '" + group.getName() + "' " + getString(R.string.your_groups) + "?").setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * Lets the presenter close the properties dialog, for example after a successful add or
     * delete; it does nothing when none is showing.
     */
    @Override
    public void hidePropertiesDialog() {
        if (isAdded() && detailDialog != null && detailDialog.isShowing()) {
            detailDialog.dismiss();
        }
    }


    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The adapter decides how the new list combines with the rows already shown; the text watcher
     * empties it through clearGroups.
     */
    @Override
    public void showGroups(List<Group> groups) {
        adapter.addGroups(groups);
    }

    @Override
    public void startGroupChat(Group group) {
        callback.startGroupChat(group);
    }

    /**
     * Dismissing before super.onPause keeps the dialog from outliving the visible fragment, and
     * any presenter answer that arrives later sees isShowing false and does nothing.
     */
    @Override
    public void onPause() {
        if (detailDialog != null && detailDialog.isShowing()) {
            detailDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Keeps the watched EditText so onTextChanged can switch on its id; only R.id.txt_name has a
     * case.
     */
    class mTextWatcher implements TextWatcher {

        private EditText selectedEditText;

        public mTextWatcher(EditText editText) {
            this.selectedEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            switch (selectedEditText.getId()) {
                case R.id.txt_name:
                    // Three or more characters start a search on each change: "ab" clears the
                    // list, while "abc" and then "abcd" each send a new search. Deleting back to
                    // two characters clears the list again.
                    if (charSequence.length() > 2) {
                        presenter.searchGroup(charSequence.toString());
                    } else {
                        adapter.clearGroups();
                    }
                    break;
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

    }

    /**
     * Shows a short generic error toast; the presenter gives no detail about what failed.
     */
    @Override
    public void showError() {
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }
}
