/*
 * Hosts group creation and switches one container between a create-group fragment and a
 * select-location fragment. It keeps the Group draft and the chosen location, and saves both in
 * the instance state bundle. Each time a fragment is shown or restored, a new presenter is built
 * from the current location and group; the activity does not keep a reference to it. A picked
 * location comes back through saveReverseSearchResponse, which updates the group and rebuilds the
 * create-group presenter.
 */
package com.drarodor.chapp.gui.createGroup;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.chat.ChatActivity;
import com.drarodor.chapp.retrofit.nominatim.models.ReverseSearchResponse;

public class CreateGroupActivity extends AppCompatActivity implements CreateGroupActivityInterface {

    /*
    Constants
     */
    private static final String LOCATION_STRING = "location_string";
    /**
     * Bundle keys for the saved state, plus fragment tags used to find fragments again after
     * recreation.
     */
    private static final String LOCATION = "location";
    private static final String GROUP = "group";
    private static final String FRAGMENT_TAG_CREATE_GROUP = "createGroup";
    private static final String FRAGMENT_TAG_SELECT_LOCATION = "selectLocation";

    /*
    Private fields
     */
    private Group group;
    private ReverseSearchResponse reverseSearchResponse;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_basic_framelayout);
        fragmentManager = getSupportFragmentManager();

        // On restore the fragment manager recreates the fragments itself, so only their presenters
        // are rebuilt from the bundle.
        if (savedInstanceState == null){
            openCreateGroupFragment();
        } else {
            group = savedInstanceState.getParcelable(GROUP);
            reverseSearchResponse = savedInstanceState.getParcelable(LOCATION);

            // reattach a presenter to the restored create group fragment
            CreateGroupFragment createGroupFragment = (CreateGroupFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_CREATE_GROUP);
            if (createGroupFragment != null) {
                new CreateGroupPresenter(createGroupFragment, reverseSearchResponse, group);
            }

            // reattach a presenter to the restored select location fragment
            SelectLocationFragment selectLocationFragment = (SelectLocationFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_SELECT_LOCATION);
            if (selectLocationFragment != null){
                new SelectLocationPresenter(selectLocationFragment, reverseSearchResponse);
            }
        }

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void openCreateGroupFragment() {
        CreateGroupFragment fragment = CreateGroupFragment.newInstance();
        // Added to the back stack, so while this is the only fragment the entry count is 1.
        fragmentManager.beginTransaction().add(R.id.fragment_main, fragment, FRAGMENT_TAG_CREATE_GROUP).
                addToBackStack(FRAGMENT_TAG_CREATE_GROUP).commit();
        // On first launch both the location and the group are still null here.
        new CreateGroupPresenter(fragment, reverseSearchResponse, group);
    }

    @Override
    public void saveModel(Group group) {
        this.group = group;
    }

    @Override
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void openGroupChat(Group group) {
        Bundle bundle = new Bundle();
        // The chat screen gets the type "chatGroup" and the group. finish then removes this
        // activity, so going back from the chat does not return here.
        bundle.putString("chatType", "chatGroup");
        bundle.putParcelable(GROUP, group);
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    @Override
    public void selectLocation() {
        SelectLocationFragment selectLocationFragment = SelectLocationFragment.newInstance(reverseSearchResponse);
        // Replace with a back stack entry, so back pops to the create-group fragment.
        fragmentManager.beginTransaction().replace(R.id.fragment_main, selectLocationFragment, FRAGMENT_TAG_SELECT_LOCATION).
                addToBackStack(FRAGMENT_TAG_SELECT_LOCATION).commit();
        new SelectLocationPresenter(selectLocationFragment, reverseSearchResponse);
    }

    @Override
    public void saveReverseSearchResponse(ReverseSearchResponse reverseSearchResponse, String finalTown) {
        this.reverseSearchResponse = reverseSearchResponse;
        // The group's display location is the town string passed in, not taken from the response.
        group.setDisplayLocation(finalTown);
        // reattach a presenter with the new location to the create group fragment
        CreateGroupFragment createGroupFragment = (CreateGroupFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_CREATE_GROUP);
        if (createGroupFragment != null) {
            new CreateGroupPresenter(createGroupFragment, reverseSearchResponse, group);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values may still be null; they are read back in onCreate.
        outState.putParcelable(LOCATION, reverseSearchResponse);
        outState.putParcelable(GROUP, group);
    }

    @Override
    public void onBackPressed() {
        // if only one element in the stack, leave the activity
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            super.onBackPressed();
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }
}
