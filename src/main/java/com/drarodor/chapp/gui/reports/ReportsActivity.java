/*
 * Shows the reports screen. onCreate reads a Group from the intent under ChatActivity.GROUP, hands
 * it to a new presenter bound to the fragment, and adds the fragment to fragment_main. The
 * fragment calls back to set the title and to play a reported video. Up closes the activity.
 */
package com.drarodor.chapp.gui.reports;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.chat.ChatActivity;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.VideoInfo;

/**
 * The reported messages of the group in the "group" extra, for its admin.
 */
public class ReportsActivity extends AppCompatActivity implements ReportsActivityInterface {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_framelayout);
        // The starter must put the Group under ChatActivity.GROUP. A missing extra gives null,
        // which goes to the presenter unchecked.
        Group group = getIntent().getParcelableExtra(ChatActivity.GROUP);
        ReportsFragment fragment = ReportsFragment.newInstance();
        new ReportsPresenter(fragment, group);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, fragment).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the activity. Other items get the default handling.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void startVideoPlayer(Uri videoUri) {
        // Hands the Uri to GiraffePlayer, which plays it; nothing here tracks the playback.
        GiraffePlayer.play(this, new VideoInfo(videoUri));
    }
}
