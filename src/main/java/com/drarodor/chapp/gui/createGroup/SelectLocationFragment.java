/*
 * Lets the user pick a place on a map for a group being created and confirm it as a looked-up
 * address. The map centres on a response passed in through the arguments, or else on the newer of
 * the device's last GPS or network fix. The search box sends a name to the presenter, which moves
 * the map to the first match. Choosing next sends the camera centre to the presenter for a reverse
 * lookup, which answers through showConfirmDialog or showNoAddressFoundError. Confirming hands the
 * response and a town name to the host activity and goes back, so the host must implement
 * CreateGroupActivityInterface, as onAttach requires.
 */
package com.drarodor.chapp.gui.createGroup;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drarodor.chapp.R;
import com.drarodor.chapp.Utils.DialogUtils;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.retrofit.nominatim.models.ReverseSearchResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

public class SelectLocationFragment extends BaseFragment<CreateGroupContracts.SelectLocationPresenter> implements CreateGroupContracts.SelectLocationView, OnMapReadyCallback {

    /**
     * Bundle key under which newInstance stores the optional starting location and onCreateView
     * reads it back.
     */
    private static final String REVERSE_SEARCH = "REVERSE_SEARCH";

    private SupportMapFragment mapFragment;
    /**
     * Set only in onMapReady, so it stays null until the map has loaded; onOptionsItemSelected
     * ignores next until then.
     */
    private GoogleMap map;

    private CreateGroupActivityInterface callback;

    private LocationManager locationManager;
    /**
     * Starting location, taken from the arguments or from saveReverseSearchResponse; onMapReady
     * centres on it when it is non-null.
     */
    private ReverseSearchResponse reverseSearchResponse;

    /**
     * Arguments are attached only for a non-null response, so passing null leaves getArguments()
     * null and the map falls back to the last known device position.
     */
    public static SelectLocationFragment newInstance(ReverseSearchResponse reverseSearchResponse) {
        SelectLocationFragment selectLocationFragment = new SelectLocationFragment();
        if (reverseSearchResponse != null) {
            Bundle args = new Bundle();
            args.putParcelable(REVERSE_SEARCH, reverseSearchResponse);
            selectLocationFragment.setArguments(args);
        }
        return selectLocationFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time rather than on the first callback call, since setTitle,
        // saveReverseSearchResponse and onBackPressed all go through the cast host.
        if (!(context instanceof CreateGroupActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement " + CreateGroupActivityInterface.class.getSimpleName());
        }
        callback = (CreateGroupActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_location, container, false);

        // Read here, before getMapAsync is called, so the field is already set when onMapReady
        // decides where to centre.
        if (getArguments() != null && getArguments().containsKey(REVERSE_SEARCH)) {
            reverseSearchResponse = getArguments().getParcelable(REVERSE_SEARCH);
        }

        // The map is a child fragment declared in the inflated layout, so it has to be looked up
        // through the child fragment manager.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // A disabled GPS provider only triggers the alert; the map still loads and may centre on a
        // network fix.
        if (gpsIsEnabled) {
            Log.d(getClass().getName(), "GPS is Enabled in your device");
        } else {
            DialogUtils.showGPSDisabledAlertToUser(getContext());
        }
        mapFragment.getMapAsync(this);
        callback.setTitle(getString(R.string.select_location));

        // Without this, onCreateOptionsMenu is not called and neither search nor next appears.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_maps_json));
        map.getUiSettings().setZoomControlsEnabled(true);

        if (reverseSearchResponse != null) {
            // Latitude and longitude arrive as strings and are parsed with Double.valueOf, so a
            // non-numeric value throws NumberFormatException here; 13 is the zoom level used for
            // every initial centring.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(reverseSearchResponse.getLat()), Double.valueOf(reverseSearchResponse.getLon())), 13));
        } else {
            animateToLastKnowPosition();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_select_location, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView =
                (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getString(R.string.search));
        // Both callbacks return true, which lets the search item expand and collapse as usual.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        return true;  // Return true to collapse action view
                    }
                });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Only a submitted query reaches the presenter, not each keystroke; returning
                // false leaves the SearchView free to run its default submit handling.
                presenter.searchByName(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The chosen point is the current camera target, which is the centre of the visible map,
        // not a tapped position.
        if (item.getItemId() == R.id.next && map != null) {
            LatLng latLng = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
            presenter.searchByCoordinates(latLng.latitude, latLng.longitude);
        }
        if (item.getItemId() == android.R.id.home) {
            callback.onBackPressed();
        }
        // Returning true marks every item, including unknown ones, as handled here.
        return true;
    }

    /**
     * Does nothing unless the permission check passes; onRequestPermissionsResult calls it again
     * once the GPS permission is granted.
     */
    private void animateToLastKnowPosition() {
        if (Utils.checkGpsPermission(this, getContext())) {
            Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // A missing fix keeps time 0, so the other provider wins the comparison: GPS at 1000
            // and no network fix gives 1000 - 0 > 0 and the GPS position is used.
            long GPSLocationTime = 0;
            if (null != locationGPS) {
                GPSLocationTime = locationGPS.getTime();
            }

            long NetLocationTime = 0;

            if (null != networkLocation) {
                NetLocationTime = networkLocation.getTime();
            }

            // Move to whichever last known fix is newer
            if (0 < GPSLocationTime - NetLocationTime) {
                try {
                    // The catch also absorbs the NullPointerException raised when the chosen fix
                    // or the map is null, leaving the camera where it was.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationGPS.getLatitude(), locationGPS.getLongitude()), 13));
                } catch (Exception ignored) {
                }
            } else {
                try {
                    // When neither provider has a fix, networkLocation is null here and the call
                    // throws into the empty catch.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(networkLocation.getLatitude(), networkLocation.getLongitude()), 13));
                } catch (Exception ignored) {
                }
            }
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            // Only the GPS request code is handled, and only the first grant result is checked.
            case Utils.REQUEST_GPS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    animateToLastKnowPosition();
                }
                break;
        }
    }

    @Override
    public void saveReverseSearchResponse(ReverseSearchResponse reverseSearchResponse) {
        this.reverseSearchResponse = reverseSearchResponse;
    }

    @Override
    public void moveMapTo(Double lat, Double lon) {
        // newLatLng keeps the current zoom, unlike the zoom-13 moves used when the map first
        // opens; map is not null-checked here.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
    }

    @Override
    public void showNoResultsFound() {
        Toast.makeText(getContext(), getString(R.string.no_results_for_search), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showNoAddressFoundError() {
        Toast.makeText(getContext(), R.string.no_address_retrieved, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showConfirmDialog(final ReverseSearchResponse reverseSearchResponse) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog can only be closed with one of its two buttons.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_address_confirmation);
        TextView txtAddress = (TextView) dialog.findViewById(R.id.txt_address);
        // Each non-null part is appended with ", " and country ends the text: road "Main St", city
        // "Springfield" and country "USA" give "Main St, Springfield, USA".
        String address = "";
        // getAddress() is dereferenced without a check; searchByCoordinates only calls this method
        // when the address is non-null.
        if (reverseSearchResponse.getAddress().getRoad() != null) {
            address += reverseSearchResponse.getAddress().getRoad() + ", ";
        }
        if (reverseSearchResponse.getAddress().getSuburb() != null) {
            address += reverseSearchResponse.getAddress().getSuburb() + ", ";
        }
        if (reverseSearchResponse.getAddress().getCity() != null) {
            address += reverseSearchResponse.getAddress().getCity() + ", ";
        }
        if (reverseSearchResponse.getAddress().getState() != null) {
            address += reverseSearchResponse.getAddress().getState() + ", ";
        }
        if (reverseSearchResponse.getAddress().getCountry() != null) {
            address += reverseSearchResponse.getAddress().getCountry();
        }
        txtAddress.setText(address);


        Button btn_Yes = (Button) dialog.findViewById(R.id.btn_yes);
        Button btn_Edit = (Button) dialog.findViewById(R.id.btn_edit);

        // Takes the first non-null, non-empty value among town, village and city district, else
        // the city as it is, which may be null or empty; town null, village "" and district
        // "Centro" give "Centro".
        String town;

        if (reverseSearchResponse.getAddress().getTown() != null && !reverseSearchResponse.getAddress().getTown().isEmpty()) {

            town = reverseSearchResponse.getAddress().getTown();

        } else if (reverseSearchResponse.getAddress().getVillage() != null && !reverseSearchResponse.getAddress().getVillage().isEmpty()) {

            town = reverseSearchResponse.getAddress().getVillage();

        } else if (reverseSearchResponse.getAddress().getCityDistrict() != null && !reverseSearchResponse.getAddress().getCityDistrict().isEmpty()) {

            town = reverseSearchResponse.getAddress().getCityDistrict();

        } else {

            town = reverseSearchResponse.getAddress().getCity();

        }

        // These two lines only write debug logs and do not affect the chosen town.
        if (reverseSearchResponse.getAddress().getCityDistrict() != null)
            Log.d("cityDistrict", reverseSearchResponse.getAddress().getCityDistrict());
        if (reverseSearchResponse.getAddress().getCity() != null)
            Log.d("city", reverseSearchResponse.getAddress().getCity());


        btn_Edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit only closes the dialog, so the user can move the map and press next again.
                dialog.dismiss();
            }
        });

        // Copied into a final local so the anonymous click listener can capture it.
        final String finalTown = town;
        btn_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Hands the confirmed response and town to the activity before leaving this
                // screen.
                callback.saveReverseSearchResponse(reverseSearchResponse, finalTown);
                callback.onBackPressed();
            }
        });

        dialog.show();
    }
}
