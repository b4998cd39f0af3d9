/*
 * Saves a compass filter through its screen and then checks over the API that the radius search
 * applies it. Three users stand together at a spot no other test uses: a woman who should match, a
 * man excluded by the gender switch, and a fifteen-year-old excluded by the minimum age. The
 * screen also runs with a token the backend rejects, once while loading and once while saving,
 * before the real save with the restored token.
 */
package com.drarodor.chapp.gui.main.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.AccessToken;
import com.drarodor.chapp.retrofit.chapp.models.CompassFilter;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** J19: the saved filter (no men, from 18) is what the radius search applies afterwards. */
public class CompassFilterTest extends AppTest {

    /** A place of its own, where no other test puts anybody. */
    private static final double LAT = -33.9, LON = 18.4;

    @Test
    public void savedFilterNarrowsTheSearch() {
        User me = signedInUser("picky");
        placeAt(newUser("woman", "f", "01/01/1995"), LAT, LON + 0.001);
        placeAt(newUser("man", "m", "01/01/1995"), LAT, LON + 0.002);
        // Born on 1 January fifteen years before the current year, this user is 15 all year, which
        // is below the 18 set later.
        placeAt(newUser("teen", "f", "01/01/" + (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 15)),
                LAT, LON + 0.003);

        // The real token is kept so it can be put back after the failing requests.
        String token = AccessToken.INSTANCE.getToken();
        AccessToken.INSTANCE.setToken("token-nobody");
        CompassFilterActivity unloaded = start(CompassFilterActivity.class, new Intent());
        waitUntil("the load error", () -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        // Touching and saving a screen whose load failed is part of the path, and the single men
        // click on the reloaded screen below is expected to be what hides men.
        unloaded.findViewById(R.id.layout_filter_men).performClick();
        shadowOf(unloaded).clickMenuItem(R.id.save);
        AccessToken.INSTANCE.setToken(token);

        CompassFilterActivity filter = start(CompassFilterActivity.class, new Intent());
        waitUntil("the filter", () -> filter.findViewById(R.id.layout_filter).getVisibility() == View.VISIBLE);
        // The range starts at 13 to 100, so the bar spans 87 years.
        assertEquals("13-100", text(filter.findViewById(R.id.layout_filter), R.id.txt_age));
        filter.findViewById(R.id.layout_filter_men).performClick();
        CrystalRangeSeekbar ages = filter.findViewById(R.id.rangeseekbar);
        // The touch lands 5/87 of the way along the track between the paddings (18 minus the 13
        // minimum, over the 87-year span), which moves the lower thumb to 18.
        float x = ages.getPaddingLeft() + (ages.getWidth() - ages.getPaddingLeft() - ages.getPaddingRight()) * (18 - 13) / 87f;
        long now = SystemClock.uptimeMillis();
        ages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        assertEquals("18-100", text(filter.findViewById(R.id.layout_filter), R.id.txt_age));
        // Cleared so the wait below sees the save error rather than the identical toast left by
        // the earlier load error.
        ShadowToast.reset();
        AccessToken.INSTANCE.setToken("token-nobody");
        shadowOf(filter).clickMenuItem(R.id.save);
        waitUntil("the save error", () -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed save, the filter stays shown and the screen stays open.
        assertEquals(View.VISIBLE, filter.findViewById(R.id.layout_filter).getVisibility());
        AccessToken.INSTANCE.setToken(token);
        shadowOf(filter).clickMenuItem(R.id.save);
        // With the token back, the save succeeds and the screen finishes.
        waitUntil("the screen to close", filter::isFinishing);

        CompassFilter saved = new Gson().fromJson(call(me.getId(), "GET", "api/profiles/current-user/radius-filter", null), CompassFilter.class);
        assertFalse(saved.isVisibleMen());
        assertTrue(saved.isVisibleWomen());
        assertEquals(18, saved.getMinAge());
        // All three users stand within 0.003 degrees of longitude of this centre, so a single
        // result, the woman, shows that both filter rules are applied.
        Map<String, Double> around = new HashMap<>();
        around.put("lat", LAT);
        around.put("lon", LON);
        around.put("radius", 1.0);
        User[] found = new Gson().fromJson(call(me.getId(), "POST", "api/profiles/radius-search", around), User[].class);
        assertEquals(1, found.length);
        assertEquals("woman", found[0].getNickname());
    }
}
