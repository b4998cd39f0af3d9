/*
 * Opens the map page from the drawer at a fixed location with three groups seeded, two close by
 * and one far off. It checks that only the two nearby ones appear as markers, then in the list
 * view, and again on the map after switching back. The test counts the child views of the map
 * fragment's view as markers. It reaches GoogleMap through getMapAsync callbacks stored in
 * AtomicReference, since the map is handed over asynchronously.
 */
package com.drarodor.chapp.gui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.chat.ChatActivity;
import com.drarodor.chapp.gui.main.MainActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/** J24: the groups within the visible map, one marker each; the same groups as a list and back. */
public class GroupMapTest extends AppTest {

    /** London, where no other test makes groups. */
    private static final double LAT = 51.5072, LON = -0.1276;

    /**
     * Settles first so that a fragment swapped in by the last menu or drawer action is attached
     * before it is looked up.
     */
    private static Fragment shown(MainActivity main) {
        settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    @Test
    public void mapMarkersListAndBack() {
        User me = signedInUser("mapper");
        User bob = newUser("bob", "m", "01/01/1990");
        Group centre = newGroup(bob, "Thames walkers", "public", 3, LAT, LON);
        newGroup(bob, "Soho singers", "public", 2, LAT + 0.01, LON - 0.01);
        // About 0.24 degrees north and 1.12 degrees west of the centre, well outside the view that
        // holds the other two groups.
        newGroup(bob, "Oxford rowers", "public", 1, 51.75, -1.25);
        locatedAt(LAT, LON);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = controller.get();
        ((NavigationView) main.findViewById(R.id.navigation_drawer_top)).getMenu().performIdentifierAction(R.id.whatsup, 0);
        SupportMapFragment mapFragment = (SupportMapFragment) shown(main).getChildFragmentManager().findFragmentById(R.id.map);
        ViewGroup markers = (ViewGroup) mapFragment.getView();
        waitUntil("the markers", () -> markers.getChildCount() == 2);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        mapFragment.getMapAsync(map::set);
        waitUntil("the map", () -> map.get() != null);
        // Moving the camera onto the same centre must neither add nor drop markers.
        map.get().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT, LON)));
        settle();
        assertEquals(2, markers.getChildCount());

        shadowOf(main).clickMenuItem(R.id.menu_list);
        ListView list = shown(main).getView().findViewById(R.id.lst_groups);
        assertEquals(2, list.getAdapter().getCount());
        // A pause and resume must leave the list at two rows, neither adding duplicates nor
        // emptying it.
        controller.pause().resume();
        settle();
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(main).clickMenuItem(R.id.menu_map);
        SupportMapFragment again = (SupportMapFragment) shown(main).getChildFragmentManager().findFragmentById(R.id.map);
        AtomicReference<CameraPosition> camera = new AtomicReference<>();
        again.getMapAsync(googleMap -> camera.set(googleMap.getCameraPosition()));
        waitUntil("the map again", () -> camera.get() != null && ((ViewGroup) again.getView()).getChildCount() == 2);
        // The rebuilt map keeps the camera on the centre latitude to within 1e-6 degrees.
        assertEquals(LAT, camera.get().target.latitude, 1e-6);

        // The loop does not rely on marker order: it clicks each of the two markers until its
        // dialog names the centre group, and the last opened dialog is then used.
        for (int i = 0; i < 2; i++) {
            ((ViewGroup) again.getView()).getChildAt(i).performClick();
            String name = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_group_name);
            if (name.equals("Thames walkers")) break;
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_chat).performClick();
        assertEquals(centre.getId(), ((Group) next(ChatActivity.class).getIntent().getParcelableExtra(ChatActivity.GROUP)).getId());
    }
}
