/*
 * Shows a map for finding groups around the camera and opens a details dialog for a tapped group.
 * When the map is ready, the camera goes to a passed-in position, the newer of the last GPS and
 * network fixes, or the device country; every time the camera settles, onCameraIdle asks the
 * presenter for groups inside the visible area and showGroups redraws their markers. A marker tap
 * opens a dialog whose fields the presenter fills later through checkAdmin, showUserCounts and
 * showReportsAndblockedUsers, which write only while that dialog is showing. The host activity
 * must implement SearchActivityInterface, which sets the title and handles navigation to lists,
 * members and chat.
 */
package com.drarodor.chapp.gui.search;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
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
import com.drarodor.chapp.Utils.DialogUtils;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;
import com.drarodor.chapp.retrofit.nominatim.models.SearchByNameResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class SearchGroupMapFragment extends BaseFragment<SearchContracts.SearchGroupMapPresenter> implements SearchContracts.SearchGroupMapView, OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, View.OnClickListener {

    /**
     * Argument key for a CameraPosition parcelable read in onCreateView; when present it takes
     * precedence over any location lookup in onMapReady.
     */
    public static final String CAMERA_POSITION = "camera_position";

    /**
     * Null until onMapReady runs; animateToPosition checks for this, while the other map calls
     * assume the map is already set.
     */
    private GoogleMap map;

    private SupportMapFragment mapFragment;

    /**
     * Read only in onMapReady, so a value set later through setCameraPosition has no effect on an
     * already-ready map.
     */
    private CameraPosition cameraPosition;

    private ProgressBar progressBar;

    private SearchActivityInterface callback;

    private LocationManager locationManager;

    /**
     * Marker per group id, filled in showGroups; map.clear() there removes the markers but does
     * not empty this map.
     */
    private HashMap<String, Marker> markerHashMap;

    /**
     * Lets onMarkerClick turn a marker's tag back into its Group; entries from earlier searches
     * are kept, since showGroups only adds or replaces.
     */
    private HashMap<String, Group> groupsHashMap;

    /**
     * Replaced on every marker tap and shared with the asynchronous presenter callbacks, which use
     * isShowing() to skip writes into a closed dialog.
     */
    private Dialog detailDialog;

    public static SearchGroupMapFragment newInstance() {
        return new SearchGroupMapFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time rather than later, because title, navigation and chat all go
        // through callback.
        if (!(context instanceof SearchActivityInterface))
            throw new IllegalArgumentException(context + " should implement " + SearchActivityInterface.class.getSimpleName());
        else
            callback = (SearchActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_group_gmap, container, false);

        // Recreated with each view, so groups found before the view was recreated are no longer
        // looked up.
        markerHashMap = new HashMap<>();
        groupsHashMap = new HashMap<>();

        if (getArguments() != null) {
            cameraPosition = getArguments().getParcelable(CAMERA_POSITION);
        }

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // GPS being off only triggers a dialog; the map is still requested and can fall back to
        // network or locale positioning.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d(getClass().getName(), "GPS is Enabled in your device");
        } else {
            DialogUtils.showGPSDisabledAlertToUser(getContext());
        }
        // Requested after the fields above are set, so onMapReady finds cameraPosition and
        // locationManager ready.
        mapFragment.getMapAsync(this);

        callback.setTitle(getString(R.string.search_for_group));

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the list item is handled; the result of the superclass is returned for it as well.
        switch (item.getItemId()) {
            case R.id.menu_list:
                presenter.showListOfVisibleGroups();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only the location request is handled. An empty grantResults, as on a cancelled request,
            // leaves the camera unchanged.
            case Utils.REQUEST_GPS:
                if(grantResults.length > 0) {
                    // Every requested permission must be granted; a single denial sends the camera
                    // to the locale country instead.
                    boolean allPermissionsGranted = true;
                    for (int result: grantResults) {
                        if(result != PackageManager.PERMISSION_GRANTED) {
                            allPermissionsGranted = false;
                        }
                    }
                    if (allPermissionsGranted) {
                        animateToLastKnowPosition();
                    } else {
                        navigateToLocationBasedOnLocale();
                    }
                }
                break;
        }
    }

    private void navigateToLocationBasedOnLocale() {
        // API 24 and above read the first locale of the configured list; older versions use the
        // single deprecated locale field.
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getContext().getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            locale = getContext().getResources().getConfiguration().locale;
        }
        // The country name is in the default locale's language and is empty when the locale has no
        // country part.
        presenter.findLocationFromLanguage(locale.getDisplayCountry());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_maps_json));
        map.getUiSettings().setZoomControlsEnabled(true);
        // Zoom 10 is the floor, which bounds how large the visible area, and so the search radius,
        // can get.
        map.setMinZoomPreference(10);
        // Listeners are set before the first camera move, so that move ends in onCameraIdle and
        // triggers the first search.
        map.setOnCameraIdleListener(this);
        map.setOnMarkerClickListener(this);

        if (cameraPosition != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            animateToLastKnowPosition();
        }
    }

    @SuppressLint("MissingPermission")
    private void animateToLastKnowPosition() {
        // Without the permission this method does nothing, and the camera keeps its current
        // position.
        if (Utils.checkGpsPermission(this, getContext())) {

            Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // A time of 0 marks a missing fix, so a provider without a last location never wins
            // the comparison below.
            long GPSLocationTime = 0;
            if (null != locationGPS) {
                GPSLocationTime = locationGPS.getTime();
            }

            long NetLocationTime = 0;

            if (null != locationNet) {
                NetLocationTime = locationNet.getTime();
            }

            if (NetLocationTime == 0 && GPSLocationTime == 0) {
                navigateToLocationBasedOnLocale();
            } else {
                // Use whichever of the two last known locations is newer
                long timeDelta = GPSLocationTime - NetLocationTime;
                try {
                    // Example: GPS fix at 5000 ms and network fix at 4200 ms gives a delta of 800,
                    // so the GPS fix is used; equal times, or a missing GPS fix, pick the network
                    // one.
                    if (0 < timeDelta) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(locationGPS.getLatitude(), locationGPS.getLongitude()), 13));
                    } else {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(locationNet.getLatitude(), locationNet.getLongitude()), 13));
                    }
                } catch (Exception e) {
                    // Any failure while moving to the chosen fix falls back to the locale-based
                    // position.
                    navigateToLocationBasedOnLocale();
                }
            }
        }
    }

    @Override
    public void onCameraIdle() {
        LatLng northeast = map.getProjection().getVisibleRegion().latLngBounds.northeast;
        LatLng southwest = map.getProjection().getVisibleRegion().latLngBounds.southwest;
        // Half the diagonal of the visible bounds, so the circle around the center reaches the
        // screen corners; e.g. an 8000 m diagonal gives 4000 m, passed on as 4.0 km.
        double distanceFromCenterInMeter = SphericalUtil.computeDistanceBetween(northeast, southwest) / 2;
        LatLng latLng = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
        presenter.searchGroupsInRadius(latLng, distanceFromCenterInMeter / 1000);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The tag is the group id that showGroups set on the marker.
        String groupId = (String) marker.getTag();
        showPropertiesDialog(groupsHashMap.get(groupId));

        // Returning false keeps the map's default marker handling, which can pan the camera and so
        // start a new search through onCameraIdle.
        return false;
    }

    private void showPropertiesDialog(final Group group) {

        // A new dialog is built on each tap; the field then points at it, so callbacks from an
        // earlier tap check the current dialog.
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

        // Registers an OkHttp loader built from the app's client, so storage URLs are fetched
        // through that client rather than Glide's default one.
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

        // Admin details, delete icon, reports and blocked users arrive later through checkAdmin,
        // so the views are passed along with the group.
        presenter.loadAdmin(imgAdminAvatar, group.getCreatorId(), txtAdminName, imgDeleteGroup, txtReports, txtBlockedUsers, layoutReports, layoutBlockedUsers, group);
        presenter.loadMessagesCount(txtMessagesCount);
        // Only the exact type "private" shows the invited-users row; any other type shows the
        // public-users row, and the other row is hidden.
        if(group.getType().equals("private")) {
            presenter.loadUsersCount(group.getId(), txtInvitedUsers);
            layoutInvitedUsers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is closed before navigating so it does not stay over the members
                    // screen.
                    if(detailDialog != null && detailDialog.isShowing()) {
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
                public void onClick(View view) {
                    if(detailDialog != null && detailDialog.isShowing()) {
                        detailDialog.dismiss();
                    }
                    callback.openGroupMembers(group);
                }
            });
            layoutInvitedUsers.setVisibility(View.GONE);
        }

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays open here; hidePropertiesDialog is the presenter's way to close
                // it.
                presenter.addGroup(group);
            }
        });

        detailDialog.show();
    }

    @Override
    public void checkAdmin(User admin, ImageView imgAdminAvatar, TextView txtAdminName, ImageView imgDeleteGroup, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutReports, RelativeLayout layoutBlockedUsers, final Group group) {
        // Any exception while filling the views is caught and dropped, leaving the dialog partly
        // filled.
        try {
            if(isAdded() && admin != null) {
                // The admin may arrive after the dialog was closed or replaced, in which case
                // nothing is written.
                if(detailDialog.isShowing()) {
                    Glide.get(imgAdminAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                            new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
                    Glide.with(imgAdminAvatar.getContext())
                            .load(BaseClient.getStorageUrl() + admin.getAvatarUrl())
                            .dontAnimate()
                            .placeholder(R.drawable.avatar_user_small)
                            .bitmapTransform(new CropCircleTransformation(Glide.get(imgAdminAvatar.getContext()).getBitmapPool()))
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(imgAdminAvatar);

                    txtAdminName.setText(admin.getNickname());
                    // Only the stored "USER" who created the group gets the delete icon and the
                    // reports and blocked-user counts.
                    if (admin.getId().equals(SharedPrefUtil.getObject("USER", User.class, getContext()).getId())) {
                        imgDeleteGroup.setVisibility(View.VISIBLE);
                        imgDeleteGroup.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showDeleteGroupDialog(group);
                            }
                        });
                        presenter.loadReportsAndBlockedUsers(txtReports, txtBlockedUsers, layoutBlockedUsers, layoutReports, group);
                    } else {
                        imgDeleteGroup.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void showUserCounts(TextView txtUsersCount, Long numberOfUsers) {
        // Counts that arrive after the dialog closes, for example after onPause, are dropped.
        if(isAdded() && detailDialog != null && detailDialog.isShowing()) {
            txtUsersCount.setText(Long.toString(numberOfUsers));
        }
    }

    @Override
    public void showReportsAndblockedUsers(ReportsAndBlockedUsers reportsAndBlockedUsers, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutBlockedUsers, RelativeLayout layoutReports) {
        if(isAdded() && detailDialog != null && detailDialog.isShowing()) {

            // Both rows become visible only here, which checkAdmin triggers for the group's
            // creator alone.
            layoutReports.setVisibility(View.VISIBLE);
            txtReports.setText(String.valueOf(reportsAndBlockedUsers.getReports().size()));
            // Example: no reports shows "0" on the bkg_request_none background; three reports show
            // "3" on bkg_requests. Blocked users follow the same rule below.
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

    public void showDeleteGroupDialog(final Group group) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Recomputes the same center and half-diagonal radius in km as
                        // onCameraIdle, so the presenter gets the current search area along with
                        // the group to remove.
                        final LatLng northeast = map.getProjection().getVisibleRegion().latLngBounds.northeast;
                        final LatLng southwest = map.getProjection().getVisibleRegion().latLngBounds.southwest;
                        double distanceFromCenterInMeter = SphericalUtil.computeDistanceBetween(northeast, southwest) / 2;
                        final LatLng latLng = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                        presenter.removeGroup(group, latLng, distanceFromCenterInMeter / 1000);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The message reads as the prompt, the quoted group name, then the your_groups text and a
        // question mark; both buttons share the listener above.
        builder.setMessage(getString(R.string.are_you_sure_to_delete_group) + " '" + group.getName() + "' " + getString(R.string.your_groups) + "?").setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void hidePropertiesDialog() {
        // Called by the presenter; the guards make it a no-op when the fragment is detached or no
        // dialog is open.
        if(isAdded() && detailDialog != null && detailDialog.isShowing()) {
            detailDialog.dismiss();
        }
    }

    @Override
    public void showGroups(List<Group> groups) {
        // The markers of the previous search are removed, so each group found has one marker. A
        // repeated group id replaces the entries in both maps.
        map.clear();
        for (Group group : groups) {
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(group.getLat(), group.getLon()))
                    .icon(BitmapDescriptorFactory.defaultMarker(50)));
            marker.setTag(group.getId());
            groupsHashMap.put(group.getId(), group);
            markerHashMap.put(group.getId(), marker);
        }
    }

    @Override
    public void showList(List<Group> lastSearchGroups) {
        // The current camera position is passed along with the groups, matching the
        // CAMERA_POSITION argument this fragment accepts.
        callback.showGroupListFromMap(lastSearchGroups, map.getCameraPosition());
    }

    @Override
    public void setCameraPosition(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    @Override
    public void animateToPosition(SearchByNameResponse searchByNameResponse) {
        if(map != null) {
            // Latitude and longitude come as strings and are parsed with Double.valueOf, so a
            // non-numeric value throws; zoom 10 equals the minimum set in onMapReady.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(searchByNameResponse.getLat()), Double.valueOf(searchByNameResponse.getLon())), (float) 10));
        }
    }

    @Override
    public void startGroupChat(Group group) {
        // Forwards to the host activity, which owns navigation to the chat.
        callback.startGroupChat(group);
    }

    @Override
    public void onPause() {
        // Closing the dialog here also makes later presenter callbacks skip their writes, since
        // they check isShowing().
        if(detailDialog != null && detailDialog.isShowing()) {
            detailDialog.dismiss();
        }
        super.onPause();
    }
}
