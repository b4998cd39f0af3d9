/*
 * Hosts the chats and groups tabs in a ViewPager, with chats at index 0 and groups at index 1. It
 * also owns two bottom-sheet dialogs, one for adding a user and one for adding a group, and it
 * opens them from the menu's add item. The host activity must implement MainActivityInterface,
 * which the fragment uses for its title and for the compass. The pager is built only when the
 * presenter calls init. The group actions save index 1 to shared preferences, so the groups tab is
 * chosen the next time the pager is set up. Once GPS permission is granted, the newer of the last
 * known GPS and network fixes goes to the presenter.
 */
package com.drarodor.chapp.gui.main.chats;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drarodor.chapp.R;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.adapter.MainFragmentPagerAdapter;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.gui.createGroup.CreateGroupActivity;
import com.drarodor.chapp.gui.main.MainActivityInterface;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.gui.search.SearchActivity;

public class AllChatsFragment extends BaseFragment<MainContracts.AllChatsPresenter> implements MainContracts.AllChatsView, View.OnClickListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MainFragmentPagerAdapter mainFragmentPagerAdapter;
    private BottomSheetDialog bottomSheetDialogAddGroup;
    private View bottomSheetAddGroup;
    private LinearLayout layoutCreateGroup;
    private LinearLayout layoutSelectGroup;
    private LinearLayout layoutSelectGroupMap;
    private BottomSheetBehavior bottomSheetBehaviorAddGroup;
    private BottomSheetBehavior bottomSheetBehaviorAddUser;
    private BottomSheetDialog bottomSheetDialogAddUser;
    private View bottomSheetAddUser;
    private LinearLayout layoutSearchUser;
    private LinearLayout layoutSearchOnCompass;
    private LinearLayout layoutSearchInContacts;
    /**
     * Set from the inflated menu in onCreateOptionsMenu. The page-change listener toggles its
     * visibility.
     */
    private MenuItem add;
    private LocationManager locationManager;
    /**
     * The host activity, cast once in onAttach and used for setTitle and showCompass.
     */
    private MainActivityInterface callback;

    public static AllChatsFragment newInstance() {
        return new AllChatsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with IllegalArgumentException, so every later callback call has a host that
        // implements the interface.
        if (!(context instanceof MainActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement " + MainActivityInterface.class.getSimpleName());
        } else {
            callback = (MainActivityInterface) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The container supplies layout parameters only, and attachToRoot is false because the
        // fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.activity_main2, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);


        // Inflated with a null parent because the sheet becomes a dialog's content view, not part
        // of the fragment's layout.
        bottomSheetAddGroup = getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_add_group, null);
        layoutCreateGroup = (LinearLayout) bottomSheetAddGroup.findViewById(R.id.layout_create_group);
        layoutSelectGroup = (LinearLayout) bottomSheetAddGroup.findViewById(R.id.layout_select_group);
        layoutSelectGroupMap = (LinearLayout) bottomSheetAddGroup.findViewById(R.id.layout_select_group_map);
        bottomSheetDialogAddGroup = new BottomSheetDialog(getActivity());
        bottomSheetDialogAddGroup.setContentView(bottomSheetAddGroup);
        // setContentView wraps the content in the dialog's sheet container, so the parent carrying
        // the BottomSheetBehavior exists only after that call.
        bottomSheetBehaviorAddGroup = BottomSheetBehavior.from((View) bottomSheetAddGroup.getParent());

        bottomSheetAddUser = getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_add_user, null);
        layoutSearchUser = (LinearLayout) bottomSheetAddUser.findViewById(R.id.layout_select_search_user);
        layoutSearchOnCompass = (LinearLayout) bottomSheetAddUser.findViewById(R.id.layout_select_compass);
        layoutSearchInContacts = (LinearLayout) bottomSheetAddUser.findViewById(R.id.layout_select_search_contacts);
        bottomSheetDialogAddUser = new BottomSheetDialog(getActivity());
        bottomSheetDialogAddUser.setContentView(bottomSheetAddUser);
        bottomSheetBehaviorAddUser = BottomSheetBehavior.from((View) bottomSheetAddUser.getParent());


        // Returns false, so touches are never consumed here and swiping between tabs works as
        // usual.
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                return false;
            }
        });

        // All six sheet options route to onClick below, which dispatches on the view id.
        layoutCreateGroup.setOnClickListener(this);
        layoutSelectGroup.setOnClickListener(this);
        layoutSelectGroupMap.setOnClickListener(this);
        layoutSearchUser.setOnClickListener(this);
        layoutSearchOnCompass.setOnClickListener(this);
        layoutSearchInContacts.setOnClickListener(this);


        // Without setHasOptionsMenu, onCreateOptionsMenu would not run and the add item would
        // never be found.
        setHasOptionsMenu(true);
        callback.setTitle(getString(R.string.groups_and_chats));
        return view;
    }

    /**
     * Each tab fragment gets a new presenter built with it, and the fragment does not keep those
     * presenters. The order of addFragment calls fixes the tab indexes that onPageSelected and
     * onOptionsItemSelected switch on.
     */
    private void setupViewPager() {

        // The child fragment manager is used because the tab fragments are nested inside this
        // fragment.
        mainFragmentPagerAdapter = new MainFragmentPagerAdapter(getChildFragmentManager(), getContext());

        ChatsFragment chatsFragment = ChatsFragment.newInstance();
        new ChatsPresenter(chatsFragment);

        GroupsFragment groupsFragment = GroupsFragment.newInstance();
        new GroupsPresenter(groupsFragment);


        mainFragmentPagerAdapter.addFragment(chatsFragment);
        mainFragmentPagerAdapter.addFragment(groupsFragment);

        viewPager.setAdapter(mainFragmentPagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                Log.d("position", String.valueOf(position));

                // Both known tabs show the add item, while any other position leaves its
                // visibility unchanged.
                switch (position) {

                    case 0: {
                        add.setVisible(true);
                        break;
                    }
                    case 1: {
                        add.setVisible(true);
                        break;
                    }
                    default: {

                        break;
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Posted to run 100 ms later. It restores the tab index last saved with SharedPrefUtil and
        // scrolls there smoothly.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(SharedPrefUtil.getViewPagerItem(getContext()), true);

            }
        }, 100);


    }

    @Override
    public void onClick(View view) {

        // One bundle is shared by every case. The "search_type" string it carries tells
        // SearchActivity which search to run.
        final Bundle bundle = new Bundle();

        switch (view.getId()) {
            case R.id.layout_create_group: {


                // Saves index 1 so that, when the pager is next set up, it reopens on the groups
                // tab.
                SharedPrefUtil.setViewPagerItem(1,getContext());

                // Resets the sheet to collapsed before dismissing. onOptionsItemSelected only
                // forces expansion when the state is hidden.
                bottomSheetBehaviorAddGroup.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetDialogAddGroup.dismiss();
                Intent intentCreateGroup = new Intent(getContext(), CreateGroupActivity.class);
                startActivity(intentCreateGroup);
                break;

            }
            case R.id.layout_select_group: {

                SharedPrefUtil.setViewPagerItem(1,getContext());

                bottomSheetBehaviorAddGroup.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetDialogAddGroup.dismiss();
                bundle.putString("search_type", "search_group");
                Intent intentSearchGroup = new Intent(getContext(), SearchActivity.class);
                intentSearchGroup.putExtras(bundle);
                startActivity(intentSearchGroup);
                break;

            }
            case R.id.layout_select_group_map: {

                SharedPrefUtil.setViewPagerItem(1,getContext());

                bottomSheetBehaviorAddGroup.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetDialogAddGroup.dismiss();
                bundle.putString("search_type", "search_group_map");
                Intent intentSearchOnMap = new Intent(getContext(), SearchActivity.class);
                intentSearchOnMap.putExtras(bundle);
                startActivity(intentSearchOnMap);
                break;

            }
            // The user actions save no tab index, so whatever was stored last stays in effect.
            case R.id.layout_select_search_user: {

                bottomSheetBehaviorAddUser.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetDialogAddUser.dismiss();
                bundle.putString("search_type", "search_user");
                Intent intentSearchNewUser = new Intent(getContext(), SearchActivity.class);
                intentSearchNewUser.putExtras(bundle);
                startActivity(intentSearchNewUser);
                break;

            }
            case R.id.layout_select_compass: {

                bottomSheetBehaviorAddUser.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetDialogAddUser.dismiss();
                // The compass is shown through the host activity rather than by starting a new
                // activity from here.
                callback.showCompass();
                break;

            }
            case R.id.layout_select_search_contacts: {

                bottomSheetBehaviorAddUser.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetDialogAddUser.dismiss();
                bundle.putString("search_type", "search_contacts");
                Intent intentSearchInContacts = new Intent(getContext(), SearchActivity.class);
                intentSearchInContacts.putExtras(bundle);
                startActivity(intentSearchInContacts);
                break;

            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        // Kept so that onPageSelected can show or hide the add item later.
        add = menu.findItem(R.id.add);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                // The sheet follows the current tab: 0 opens the add-user sheet and 1 opens the
                // add-group sheet. Any other index falls through to the default super call.
                switch (viewPager.getCurrentItem()) {
                    case 0:

                        //add user
                        if (bottomSheetBehaviorAddUser.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                            bottomSheetBehaviorAddUser.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                        bottomSheetDialogAddUser.show();
                        return super.onOptionsItemSelected(item);
                    case 1:

                        //add group
                        if (bottomSheetBehaviorAddGroup.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                            bottomSheetBehaviorAddGroup.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                        bottomSheetDialogAddGroup.show();
                        return super.onOptionsItemSelected(item);
                }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The adapter must be set before setupWithViewPager, which builds the tabs from the pager's
     * adapter.
     */
    @Override
    public void init() {
        setupViewPager();
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only REQUEST_GPS is handled. An empty grantResults array, such as after a cancelled
        // request, does nothing, and every permission in the request must be granted before
        // location is read.
        switch (requestCode) {
            case Utils.REQUEST_GPS:
                if (grantResults.length > 0) {
                    boolean granted = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED)
                            granted = false;
                    }
                    if (granted) {
                        tryToGetLocation();
                    }

                }
                break;
        }

    }

    /**
     * Does nothing unless Utils.checkGpsPermission passes. A missing fix counts as time 0.
     */
    private void tryToGetLocation() {

        if (Utils.checkGpsPermission(this, getContext())) {

            locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            long GPSLocationTime = 0;
            if (locationGPS != null) {
                GPSLocationTime = locationGPS.getTime();
            }
            long NetLocationTime = 0;

            if (locationNet != null) {
                NetLocationTime = locationNet.getTime();
            }


            // Use whichever last known location is newer
            if (0 < GPSLocationTime - NetLocationTime) {
                // Any exception from the presenter is swallowed, so a failed update has no effect
                // on the screen.
                try {
                    presenter.updateLocation(locationGPS);
                } catch (Exception e) {

                }


            } else {
                try {
                    presenter.updateLocation(locationNet);
                } catch (Exception e) {
                }


            }


        }
    }

}
