/*
 * Shows the groups around the user: two horizontal lists (newest and nearest groups), a
 * featured-group banner, and a detail dialog for any group the user taps. The presenter pushes
 * data in through the view methods, such as showNewestGroups, showNearestGroups and
 * showFeaturedGroup. To fill the detail dialog, the fragment hands the dialog's own widgets to
 * presenter load methods. Those later call back into checkAdmin, showUserCounts and
 * showReportsAndblockedUsers, which write into the widgets only while that dialog is still
 * showing. The hosting activity, checked in onAttach, supplies the title, navigation and group
 * chat start. The LocationManager set up in onCreateView is what getLocation reads.
 */
package com.drarodor.chapp.gui.main.groupsarround;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.drarodor.chapp.Utils.DialogUtils;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.adapter.CategoriesAdapter;
import com.drarodor.chapp.adapter.GroupsArroundAdapter;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.gui.createGroup.CreateGroupActivity;
import com.drarodor.chapp.gui.main.MainActivityInterface;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;

import java.io.InputStream;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class GroupsArroundFragment extends BaseFragment<MainContracts.GroupsArroundPresenter> implements MainContracts.GroupsArroundView,
        GroupsArroundAdapter.GroupsArroundAdapterInterface, View.OnClickListener {

    /**
     * Assigned in onCreateView; getLocation dereferences it, so it must not be called before the
     * view has been created.
     */
    private LocationManager locationManager;
    private GroupsArroundAdapter adapterNewGroups;
    private GroupsArroundAdapter adapterNearestGroups;
    private RecyclerView recyclerViewNewGroups;
    private RecyclerView recyclerViewNearestGroups;
    private RelativeLayout layoutFeaturedSelected;
    private LinearLayoutManager layoutManagerNewGroups;
    private LinearLayoutManager layoutManagerNearestGroups;
    private TextView txtFeaturedGroupName;
    private TextView txtFeaturedGroupCategory;
    private ImageView imgFeaturedAvatar;
    private AppCompatButton btnNewGroup;
    /**
     * The group detail dialog currently open, replaced each time showGroupDetail runs;
     * asynchronous callbacks check it before touching its widgets.
     */
    private Dialog detailDialog;
    /**
     * The hosting activity, cast in onAttach and used for the title, navigation and starting group
     * chats.
     */
    private MainActivityInterface callback;


    public GroupsArroundFragment() {
    }

    public static GroupsArroundFragment newInstance() {
        return new GroupsArroundFragment();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that does not implement MainActivityInterface fails at once,
        // instead of failing later at the first callback use.
        if (!(context instanceof MainActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement "
                    + MainActivityInterface.class.getSimpleName());
        }
        callback = (MainActivityInterface) context;
    }

    //Handle permissions
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult
            (int requestCode, @NonNull String permissions[],
             @NonNull int[] grantResults) {
        // Only the GPS request code is handled; results for any other code are ignored.
        switch (requestCode) {
            case Utils.REQUEST_GPS: {
                if (grantResults.length > 0) {  // If request is cancelled, the result arrays are empty.
                    // Nearest groups load only when every requested permission was granted; one
                    // denial leaves the lists as they are.
                    boolean allGranted = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                        }
                    }
                    if (allGranted) {
                        presenter.loadNearestGroups();
                    }
                }
            }
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_groups_around, container, false);

        recyclerViewNewGroups = rootView.findViewById(R.id.recycler_new_groups);
        recyclerViewNearestGroups = rootView.findViewById(R.id.recycler_near_groups);
        txtFeaturedGroupName = rootView.findViewById(R.id.txt_group_name);
        txtFeaturedGroupCategory = rootView.findViewById(R.id.txt_category);
        btnNewGroup = rootView.findViewById(R.id.btn_new_group);
        imgFeaturedAvatar = rootView.findViewById(R.id.img_featured_avatar);
        layoutFeaturedSelected = rootView.findViewById(R.id.layout_featured_group);

        // Each RecyclerView gets its own horizontal LinearLayoutManager, because one layout
        // manager cannot serve two lists.
        layoutManagerNewGroups = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewNewGroups.setLayoutManager(layoutManagerNewGroups);

        layoutManagerNearestGroups = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewNearestGroups.setLayoutManager(layoutManagerNearestGroups);


        layoutFeaturedSelected.setOnClickListener(this);
        btnNewGroup.setOnClickListener(this);

        // Both adapters use this fragment as their listener, so a tap in either list reaches
        // onGroupClick.
        adapterNewGroups = new GroupsArroundAdapter(this);
        recyclerViewNewGroups.setAdapter(adapterNewGroups);

        adapterNearestGroups = new GroupsArroundAdapter(this);
        recyclerViewNearestGroups.setAdapter(adapterNearestGroups);

        //Shows alert if GPS is not enabled and lead to menu
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The check runs on every view creation; when GPS is off a dialog is shown, but the view
        // is still built and returned.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            Log.d(getClass().getName(), "GPS is Enabled in your device");
        else {
            DialogUtils.showGPSDisabledAlertToUser(getContext());
        }

        callback.setTitle(getString(R.string.groups_around));
        // Without this, onCreateOptionsMenu is not called and the filter item never appears.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_groups_around, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filter:
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Builds a fresh category picker dialog on each tap of the filter item.
                dialog.setContentView(R.layout.dialog_categories);

                CategoriesAdapter categoriesAdapter = new CategoriesAdapter(getActivity().getLayoutInflater(), getContext());
                ListView listCategories = (ListView) dialog.findViewById(R.id.lst_categories);
                listCategories.setAdapter(categoriesAdapter);

                final String[] categories = getResources().getStringArray(R.array.category);
                listCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.d("categoryName", categories[position]);
                        Log.d("categoryId", String.valueOf(position));
                        // List position and category id are offset by one: position 3 opens id 2
                        // with the name at categories[3], and position 0 gives id -1.
                        // showFeaturedGroup applies the same offset in reverse.
                        callback.openGroupsByCategory(position-1,categories[position]);
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }

        // Every item, including the filter, also reaches the superclass, and its result is what
        // gets returned.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public Location getLocation() {
        @SuppressLint("MissingPermission")
        Location location = null;
        // Without GPS permission the method returns null and reads no provider.
        if (Utils.checkGpsPermission(this, getContext())) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Reads the last known fix from both GPS and network; either may be null, and a null
            // fix counts as time 0 below.
            Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            //If a location was found take only the newest one
            long GPSLocationTime = 0;
            if (null != location) {
                GPSLocationTime = location.getTime();
            }

            long NetLocationTime = 0;
            if (null != locationNet) {
                NetLocationTime = locationNet.getTime();
            }

            // The network fix wins unless the GPS fix is strictly newer. With GPS at 5000 and
            // network at 7000, the difference is -2000, so network is used. GPS only (5000 - 0 >
            // 0) keeps GPS. Equal times pick network, and with both missing the result is null.
            if (0 >= GPSLocationTime - NetLocationTime) {
                location = locationNet;
            }
        }
        return location;
    }

    @Override
    public void showNewestGroups(List<Group> groups) {
        // A null list is ignored; otherwise the groups are handed to the adapter's addGroups.
        if (groups != null){
        adapterNewGroups.addGroups(groups);}
    }

    @Override
    public void showNearestGroups(List<Group> groups) {
        if (groups != null){
            adapterNearestGroups.addGroups(groups);}
    }

    @Override
    public void onGroupClick(Group group) {
        showGroupDetail(group);
    }

    private void showGroupDetail(final Group group) {
        // Nothing is shown if the fragment is not attached, since the dialog needs its context.
        if (isAdded()) {
            // A new dialog replaces the previous reference, so later callbacks check the most
            // recently opened one.
            detailDialog = new Dialog(getContext());
            detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            detailDialog.setContentView(R.layout.dialog_group_properties_with_button);

            //region ------------- DEFINICION DE VARIABLES -------------------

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

            //endregion

            //Asigna los valores de los campos

            //region---------------LENAR LAYOUT-------------------

            txtGroupName.setText(group.getName());
            txtLocation.setText(group.getDisplayLocation());

            // Registers an OkHttp loader built from BaseClient's client builder, so Glide fetches
            // the image through that client; the URL is the storage base plus the group's avatar
            // path.
            Glide.get(imgGroupAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
            Glide.with(imgGroupAvatar.getContext())
                    .load(BaseClient.getStorageUrl() + group.getAvatarUrl())
                    .placeholder(R.drawable.avatar_group)
                    .dontAnimate()
                    .bitmapTransform(new CenterCrop(imgGroupAvatar.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgGroupAvatar);

            Utils.setCategory(txtGroupCategory, imgCategory, group.getCategoryId());
            // The presenter receives the dialog's widgets and later passes them back to
            // checkAdmin, which fills the admin row and, for the group's creator, the reports and
            // blocked rows.
            presenter.loadAdmin(imgAdminAvatar, group.getCreatorId(), txtAdminName, imgDeleteGroup, txtReports,txtBlockedUsers, layoutReports, layoutBlockedUsers, group);
            presenter.loadMessagesCount(txtMessagesCount);

            // For type "private", the member count goes in the invited row, which opens the member
            // list, and the public row is hidden. Any other type uses the public row instead. A
            // null type throws here.
            if (group.getType().equals("private")) {
                presenter.loadUsersCount(group.getId(), txtInvitedUsers);

                layoutInvitedUsers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is closed before navigating, so it does not stay open over
                        // the member screen.
                        if (detailDialog != null && detailDialog.isShowing())
                            detailDialog.dismiss();
                        callback.openGroupMembers(group);
                    }
                });
                layoutPublicUsers.setVisibility(View.GONE);
            } else {
                presenter.loadUsersCount(group.getId(), txtPublicUsers);
                layoutPublicUsers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (detailDialog != null && detailDialog.isShowing())
                            detailDialog.dismiss();
                        callback.openGroupMembers(group);


                    }
                });
                layoutInvitedUsers.setVisibility(View.GONE);

            }



            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting the chat goes through the presenter; the dialog stays open until
                    // hidePropertiesDialog is called.
                    presenter.addGroup(group);
                }
            });

            detailDialog.show();
        }
        //endregion
    }

    @Override
    public void checkAdmin(User admin, final ImageView imgAdminAvatar, TextView txtAdminName, ImageView imgDeleteGroup, TextView txtReports,TextView txtBlockedUsers, RelativeLayout layoutReports, RelativeLayout layoutBlockedUsers, final Group group) {
        try {
            // Writes only when attached, with a non-null admin and the dialog still showing; any
            // exception in this block is caught and discarded.
            if (isAdded() && admin != null && detailDialog.isShowing()) {
                Glide.get(imgAdminAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                        new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
                Glide.with(imgAdminAvatar.getContext())
                        .load(BaseClient.getStorageUrl() + admin.getAvatarUrl())
                        .placeholder(R.drawable.avatar_user_small)
                        .dontAnimate()
                        .bitmapTransform(new CropCircleTransformation(Glide.get(imgAdminAvatar.getContext()).getBitmapPool()))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imgAdminAvatar);

                txtAdminName.setText(admin.getNickname());

                // Compares the admin id with the id of the User stored under the "USER" preference
                // key. Only when they match are the delete icon and the reports and blocked-users
                // counts shown.
                if (admin.getId().equals(SharedPrefUtil.getObject("USER", User.class, getContext()).getId())) {
                    imgDeleteGroup.setVisibility(View.VISIBLE);

                    imgDeleteGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDeleteGroupDialog(group);
                        }
                    });
                    presenter.loadReportsAndBlockedUsers(txtReports,  txtBlockedUsers, layoutBlockedUsers, layoutReports, group);
                } else {
                    imgDeleteGroup.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void showUserCounts(TextView txtUsersCount, Long numberOfUsers) {
        // A count that arrives after the dialog has closed is dropped instead of being written
        // into its widgets.
        if (isAdded() && detailDialog != null && detailDialog.isShowing()) {
            txtUsersCount.setText(Long.toString(numberOfUsers));
        }
    }

    @Override
    public void showReportsAndblockedUsers(ReportsAndBlockedUsers reportsAndBlockedUsers, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutBlockedUsers, RelativeLayout layoutReports) {
        if (isAdded() && detailDialog != null && detailDialog.isShowing()) {
            layoutReports.setVisibility(View.VISIBLE);
            // Shows the size of the reports list; an empty list shows "0" on the bkg_request_none
            // background, and any entries use bkg_requests.
            txtReports.setText(String.valueOf(reportsAndBlockedUsers.getReports().size()));
            if (reportsAndBlockedUsers.getReports().isEmpty()) {
                txtReports.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bkg_request_none));

            } else {
                txtReports.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bkg_requests));
            }

            layoutBlockedUsers.setVisibility(View.VISIBLE);
            // Uses the same rule for blocked users: list size as text, with the background chosen
            // by whether the list is empty.
            txtBlockedUsers.setText(String.valueOf(reportsAndBlockedUsers.getBlockedUsers().size()));
            if (reportsAndBlockedUsers.getBlockedUsers().isEmpty()) {
                txtBlockedUsers.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bkg_request_none));

            } else {
                txtBlockedUsers.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bkg_requests));
            }

        }
    }

    /**
     * Asks for confirmation before deleting; Yes calls presenter.removeGroup, No only dismisses.
     * The message puts the group name in quotes between two string resources.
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
        builder.setMessage(getString(R.string.are_you_sure_to_delete_group) + " '"
                + group.getName() + "' " + getString(R.string.your_groups) + "?")
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    @Override
    public void hidePropertiesDialog() {
        // Dismisses the detail dialog only if it exists and is showing, so calling it when nothing
        // is open does nothing.
        if (isAdded() && detailDialog != null && detailDialog.isShowing()) {
            detailDialog.dismiss();
        }
    }

    @Override
    public void startGroupChat(Group group) {
        callback.startGroupChat(group);
    }

    @Override
    public void showFeaturedGroup(Group group) {
        if (isAdded()) {
            // Category ids are shifted by one to index the category array: id 2 reads entry 3, and
            // id -1 reads entry 0. An id that maps outside the array throws.
            txtFeaturedGroupCategory.setText(getResources().getTextArray(R.array.category)[group.getCategoryId() + 1]);
            txtFeaturedGroupName.setText(group.getName());

            Glide.get(getContext()).register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

            // The banner avatar is center-cropped, while the admin avatar in the detail dialog is
            // cropped to a circle.
            Glide.with(getContext())
                    .load(BaseClient.getStorageUrl() + group.getAvatarUrl())
                    .placeholder(R.drawable.avatar_group)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .centerCrop()
                    .into(imgFeaturedAvatar);

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Opens the group creation screen as a separate activity.
            case R.id.btn_new_group:
                Intent intent = new Intent(getContext(), CreateGroupActivity.class);
                startActivity(intent);
                break;

            case R.id.layout_featured_group:
                // The banner opens the detail dialog only after the presenter has a featured
                // group; before that, a tap does nothing.
                if (presenter.getFeaturedGroup() != null) {
                    showGroupDetail(presenter.getFeaturedGroup());
                }
                break;
        }
    }

}
