/*
 * Shows the compass filter in one frame. onCreate creates the fragment, gives it a presenter, adds
 * it to fragment_main and turns on the Up arrow. The fragment sets the title through
 * CompassFilterActivityInterface.
 */
package com.drarodor.chapp.gui.main.compass;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.drarodor.chapp.R;

/**
 * Hosts the compass filter; the fragment closes it once the filter is saved.
 */
public class CompassFilterActivity extends AppCompatActivity implements CompassFilterActivityInterface {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_framelayout);
        CompassFilterFragment fragment = CompassFilterFragment.newInstance();
        // Only the fragment is kept here, not the presenter object.
        new CompassFilterPresenter(fragment);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, fragment).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the activity instead of going to a parent screen. Other items get the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(String title) {
        // Sets the action bar's title, not the activity's own title.
        getSupportActionBar().setTitle(title);
    }
}
