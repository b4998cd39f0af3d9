/*
 * Covers the main screen's navigation drawer, signing out from settings, and location reporting.
 * Two NavigationView menus, top and bottom, are driven by item id. Each check reads the fragment
 * then shown in the main container. The location test starts the screen first with GPS off to see
 * the warning dialog, then with GPS on and permissions granted, feeding fixes through the shadow
 * LocationManager and reading what the backend stored.
 */
package com.drarodor.chapp.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.main.chats.AllChatsFragment;
import com.drarodor.chapp.gui.main.compass.CompassFragment;
import com.drarodor.chapp.gui.main.groupsarround.GroupsArroundFragment;
import com.drarodor.chapp.gui.main.settings.SettingsFragment;
import com.drarodor.chapp.gui.onboarding.OnboardingActivity;
import com.drarodor.chapp.gui.onboarding.SplashActivity;
import com.drarodor.chapp.gui.onboarding.phoneauth.PhoneAuthActivity;
import com.drarodor.chapp.gui.search.SearchGroupMapFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J6, J11, J12: the drawer and its screens, logging out, and the location sent while shown. */
public class MainScreenTest extends AppTest {

    /**
     * Settles first, so the result reflects the last navigation, then returns the fragment filling
     * the main container.
     */
    private static Fragment shown(MainActivity main) {
        settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    /**
     * Fires the item with the given id on the named drawer's menu with no flags, as a tap would,
     * without opening the drawer.
     */
    private static void tap(MainActivity main, int navigationView, int item) {
        ((NavigationView) main.findViewById(navigationView)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void drawerHeaderItemsAndBack() {
        signedInUser("mira");
        MainActivity main = start(MainActivity.class, new Intent());
        // The drawer header shows the nickname in one view and the first and last names in the
        // other.
        TextView nick = main.findViewById(R.id.navigation_drawer_top).findViewById(R.id.username);
        TextView names = main.findViewById(R.id.navigation_drawer_top).findViewById(R.id.email);
        assertEquals("mira", nick.getText().toString());
        assertEquals("mirafirst miralast", names.getText().toString());
        assertTrue(shown(main) instanceof AllChatsFragment);

        tap(main, R.id.navigation_drawer_top, R.id.compass);
        assertTrue(shown(main) instanceof CompassFragment);
        // Back from the compass returns to the chats list.
        main.onBackPressed();
        assertTrue(shown(main) instanceof AllChatsFragment);
        tap(main, R.id.navigation_drawer_top, R.id.compass);
        assertTrue(shown(main) instanceof CompassFragment);
        // Settings comes from the bottom drawer, while every other item here comes from the top
        // one.
        tap(main, R.id.navigation_drawer_bottom, R.id.settings);
        assertTrue(shown(main) instanceof SettingsFragment);
        tap(main, R.id.navigation_drawer_top, R.id.compass);
        assertTrue(shown(main) instanceof CompassFragment);
        tap(main, R.id.navigation_drawer_top, R.id.groups_around);
        assertTrue(shown(main) instanceof GroupsArroundFragment);
        tap(main, R.id.navigation_drawer_top, R.id.whatsup);
        assertTrue(shown(main) instanceof SearchGroupMapFragment);
        // After several drawer moves, a single back still lands on the chats list, not on the
        // previous screen.
        main.onBackPressed();
        assertTrue(shown(main) instanceof AllChatsFragment);
    }

    @Test
    public void logOutReturnsToPhoneSignIn() {
        signedInUser("leo");
        MainActivity main = start(MainActivity.class, new Intent());
        tap(main, R.id.navigation_drawer_bottom, R.id.settings);
        // Tapping this settings entry must sign out of Firebase and finish the main screen, after
        // which splash, onboarding and phone sign-in start in that order.
        shown(main).getView().findViewById(R.id.layout_account_delete).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
        next(SplashActivity.class);
        next(OnboardingActivity.class);
        next(PhoneAuthActivity.class);
    }

    @Test
    public void locationIsSentWhileShownAndGpsOffIsReported() {
        User user = signedInUser("gps");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, the screen must show a dialog with the gps_disabled message
        // when it starts.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start(MainActivity.class, new Intent());
        Dialog gpsDialog = ShadowDialog.getLatestDialog();
        assertTrue(gpsDialog.isShowing());
        assertEquals(app.getString(R.string.gps_disabled),
                ((TextView) gpsDialog.findViewById(android.R.id.message)).getText().toString());

        // A second MainActivity starts with location permission and GPS on, and the fix carries
        // the current time and 8 m accuracy.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start(MainActivity.class, new Intent());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1486);
        fix.setLongitude(17.1077);
        fix.setTime(System.currentTimeMillis());
        fix.setAccuracy(8);
        shadowOf(locationManager).simulateLocation(fix);
        // The upload is observed through the backend profile, waiting until a latitude is stored.
        waitUntil("the location upload", () -> server.backend().profile(user.getId()).getLatitude() != null);
        assertEquals(17.1077, server.backend().profile(user.getId()).getLongitude(), 1e-9);

        // The second fix is 90 s later on both clocks (90000 ms of wall time and 90000000000 ns of
        // elapsed realtime) and about 0.008 degrees further east, but it has 608 m accuracy
        // instead of 8 m.
        Location rougher = new Location(fix);
        rougher.setLongitude(17.1157);
        rougher.setTime(fix.getTime() + 90000);
        rougher.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 90000000000L);
        rougher.setAccuracy(608);
        shadowOf(locationManager).simulateLocation(rougher);
        settle();
        // The stored longitude must still be the first fix's, so this rougher fix is expected not
        // to replace it.
        assertEquals(17.1077, server.backend().profile(user.getId()).getLongitude(), 1e-9);
    }
}
