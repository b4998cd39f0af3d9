/*
 * Checks that the "+" menu item offers a different sheet of options on each tab of the main
 * screen, and where each option leads. Search options are identified by the search_type extra of
 * the SearchActivity they start. Create group and compass are identified by the activity or
 * fragment that results.
 */
package com.drarodor.chapp.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.drarodor.chapp.AppTest;
import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.createGroup.CreateGroupActivity;
import com.drarodor.chapp.gui.main.compass.CompassFragment;
import com.drarodor.chapp.gui.search.SearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J10: the "+" item opens the users' sheet on the chats tab and the groups' sheet on the groups tab. */
public class AddSheetsTest extends AppTest {

    /**
     * Opens the "+" sheet, taps the option with the given id, and returns the search_type extra of
     * the SearchActivity that follows.
     */
    private String pick(MainActivity main, int option) {
        shadowOf(main).clickMenuItem(R.id.add);
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return next(SearchActivity.class).getIntent().getStringExtra("search_type");
    }

    @Test
    public void sheetsOpenTheirScreens() {
        signedInUser("plus");
        MainActivity main = start(MainActivity.class, new Intent());
        settle();
        assertEquals("search_user", pick(main, R.id.layout_select_search_user));
        assertEquals("search_contacts", pick(main, R.id.layout_select_search_contacts));

        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 of the pager is the groups tab, whose sheet offers group search, group map and
        // create group.
        settle();
        assertEquals("search_group", pick(main, R.id.layout_select_group));
        assertEquals("search_group_map", pick(main, R.id.layout_select_group_map));
        shadowOf(main).clickMenuItem(R.id.add);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_create_group).performClick();
        next(CreateGroupActivity.class);

        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        // Back on the chats tab, the compass option replaces the main fragment instead of starting
        // an activity.
        settle();
        shadowOf(main).clickMenuItem(R.id.add);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_select_compass).performClick();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof CompassFragment);
    }
}
