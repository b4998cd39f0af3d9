/*
 * Runs the compass screen from a fix in Košice with users placed at set distances. It checks the
 * count, place names, radius text and dot positions within 1 km, then widens the radius by
 * dragging the ring. It also opens the filter screen, switches to the grid and back, and starts a
 * chat from the list of users around. The friend already has a chat with the signed-in user, and
 * the two dots in range are expected to use two different colours.
 */
package com.drarodor.chapp.gui.main.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.components.CircularSeekBar;
import com.drarodor.chapp.gui.chat.ChatActivity;
import com.drarodor.chapp.gui.main.MainActivity;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** J18, J19: users around on the compass and in the grid; the filter the search then applies. */
public class CompassTest extends AppTest {

    /**
     * Offsets from here are in degrees: 0.0072 of latitude is about 0.8 km and 0.0045 about 0.5
     * km, while at this latitude 0.0673 of longitude is about 4.9 km and 0.673 about 49 km.
     */
    static final double LAT = 48.7164, LON = 21.2611;

    /** A signed-in user with a last known fix in Košice, on the compass screen. */
    private MainActivity compass() {
        // The fix is set before the activity starts, so the screen begins at LAT, LON, and the
        // check against the backend profile below expects that latitude.
        locatedAt(LAT, LON);
        MainActivity main = start(MainActivity.class, new Intent());
        ((NavigationView) main.findViewById(R.id.navigation_drawer_top)).getMenu().performIdentifierAction(R.id.compass, 0);
        settle();
        return main;
    }

    /** Drags the radius ring to where it reads this progress (0 to 1000). */
    private static void dragRadius(CircularSeekBar seekBar, int progress) {
        // Progress maps to an angle clockwise from twelve o'clock, with 1000 as a full turn, and
        // the point sits 0.4 of the view's size from the centre. For 100 the angle is 36 degrees,
        // giving x at 0.5 + 0.4·sin 36° ≈ 0.735 of the width and y at 0.5 − 0.4·cos 36° ≈ 0.176 of
        // the height.
        double angle = Math.toRadians(progress * 360.0 / 1000);
        float x = (float) (seekBar.getWidth() / 2.0 + Math.sin(angle) * seekBar.getWidth() / 2.5);
        float y = (float) (seekBar.getHeight() / 2.0 - Math.cos(angle) * seekBar.getHeight() / 2.5);
        long now = SystemClock.uptimeMillis();
        // A down and an up 100 ms later at the same point make a tap with no movement.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void usersAroundWithinTheRadius() {
        User me = signedInUser("center");
        User friend = newUser("friend", "m", "01/01/1990");
        newChat(me, friend);
        // Stores the current profile, fetched after the chat exists, under USER in shared
        // preferences for the screen to use.
        SharedPrefUtil.putObject("USER", new Gson().fromJson(call(me.getId(), "GET", "api/profiles/current-user", null), User.class), app);
        placeAt(friend, LAT - 0.0072, LON);
        placeAt(newUser("near", "f", "01/01/1995"), LAT + 0.0045, LON);
        placeAt(newUser("mid", "m", "01/01/1985"), LAT, LON + 0.0673);
        placeAt(newUser("far", "m", "01/01/1985"), LAT, LON + 0.673);
        // A radius of 10 reads as 1.0 km, so each step is 100 m, and within it only near and
        // friend are in range.
        SharedPrefUtil.setCompassRadius(10, app);

        MainActivity main = compass();
        View screen = main.findViewById(R.id.fragment_main);
        // The count and the city name arrive asynchronously, so each is waited for separately.
        waitUntil("the users within 1 km", () -> text(screen, R.id.txt_users_count).equals("2"));
        waitUntil("the place", () -> text(screen, R.id.txt_city).equals("Košice"));
        assertEquals("Slovakia", text(screen, R.id.txt_country));
        assertEquals("1.0 km", text(screen, R.id.txt_progress));
        FrameLayout dots = screen.findViewById(R.id.layout_users);
        assertEquals(2, dots.getChildCount());
        Set<Integer> colours = new HashSet<>();
        // Density converts pixel margins into dp, and each dot's centre must lie on the vertical
        // centre line within one dp's worth of pixels.
        float density = app.getResources().getDisplayMetrics().density, north = 0, south = 0;
        for (int i = 0; i < dots.getChildCount(); i++) {
            colours.add(shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
            FrameLayout.LayoutParams dot = (FrameLayout.LayoutParams) dots.getChildAt(i).getLayoutParams();
            assertEquals(dots.getWidth() / 2f, dot.leftMargin + dot.width / 2f, density);
            float fromCentre = (dot.topMargin + dot.height / 2f - dots.getHeight() / 2f) / density;
            // A centre above the middle is north (near, about 0.5 km away), and one below is south
            // (friend, about 0.8 km away).
            if (fromCentre < 0) north = -fromCentre; else south = fromCentre;
        }
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.bkg_circle_yellow, R.drawable.bkg_circle_red)), colours);
        // The nearer user must sit closer to the centre by more than 20 dp, which shows that
        // distance is scaled onto the compass.
        assertTrue("near at " + north + " dp, friend at " + south + " dp", north > 0 && north + 20 < south);
        assertEquals(LAT, server.backend().profile(me.getId()).getLatitude(), 1e-9);

        // Progress 100 is 10.0 km, which adds mid at about 4.9 km but not far at about 49 km, and
        // the new radius is saved in preferences.
        dragRadius(main.findViewById(R.id.circularSeekBar), 100);
        waitUntil("the users within 10 km", () -> text(screen, R.id.txt_users_count).equals("3"));
        assertEquals("10.0 km", text(screen, R.id.txt_progress));
        assertEquals(100, SharedPrefUtil.getCompassRadius(app));

        shadowOf(main).clickMenuItem(R.id.filter);
        next(CompassFilterActivity.class);

        // Switching to the grid keeps the same three users and place, and switching back returns
        // to the compass and its list.
        main.findViewById(R.id.btn_list).performClick();
        settle();
        GridView grid = main.findViewById(R.id.grid_users);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Košice", text(main.findViewById(R.id.fragment_main), R.id.txt_city));
        main.findViewById(R.id.btn_compass).performClick();
        settle();

        ListView users = main.findViewById(R.id.lst_users);
        waitUntil("the list", () -> users.getAdapter().getCount() == 3);
        int near = 0;
        while (!((User) users.getAdapter().getItem(near)).getNickname().equals("near")) near++;
        users.performItemClick(null, near, near);
        ChatActivity chat = next(ChatActivity.class);
        assertEquals("near", chat.getIntent().getStringExtra(ChatActivity.FRIEND_NAME));
        // A chat id must be passed even though near had no chat with the user beforehand.
        assertNotNull(chat.getIntent().getStringExtra(ChatActivity.PRIVATE_CHAT_ID));
    }
}
