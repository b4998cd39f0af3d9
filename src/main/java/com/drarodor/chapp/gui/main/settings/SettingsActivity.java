/*
 * Hosts one settings screen at a time in a single frame container, choosing which one by the
 * "action" intent extra and pairing each fragment with its presenter. On first creation it builds
 * the fragment, wires a presenter to it and adds it under a fixed tag. After recreation the
 * fragment manager restores the fragments itself, so the activity finds each one by tag and
 * attaches a fresh presenter, using the user and group saved in the instance state. Fragments
 * reach the activity through SettingsInterface to set the action bar title and to hand back the
 * edited user, which is then saved with the state.
 */
package com.drarodor.chapp.gui.main.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;

public class SettingsActivity extends AppCompatActivity implements SettingsInterface {
    //SAVED STATE KEYS
    private static final String GROUP = "group";
    private static final String USER = "user";
    /**
     * Intent extra key for the group whose blocked users are shown; it is public so callers can
     * put it into the intent.
     */
    public static final String BLOCKED_USERS_GROUP = "blockedUsersGroup";

    //FRAGMENT TAGS STRING
    private static final String FRAGMENT_TAG_BLOCKED_USERS = "blocked_users";
    private static final String FRAGMENT_TAG_PRIVACY = "privacy";
    private static final String FRAGMENT_TAG_EDIT_PROFILE = "edit_profile";
    private static final String FRAGMENT_TAG_INFO_HELP = "info_help";

    //ACTIONS STRINGS
    public static final String BLOCKED_USERS = "blocked_users";
    public static final String PROFILE = "profile";
    public static final String PRIVACY = "privacy";
    public static final String INFO = "info";
    public static final String ACTION = "action";

    private User user;
    private Group group;
    private FragmentManager fm;
    private FragmentTransaction ft;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_framelayout);

        fm = getSupportFragmentManager();

        Bundle extras = getIntent().getExtras();


        // Restored fragments come back through the fragment manager, but presenters are built
        // here, so each fragment found by its tag gets a new presenter with the restored user or
        // group.
        if (savedInstanceState != null) {
            user = savedInstanceState.getParcelable(USER);
            group = savedInstanceState.getParcelable(GROUP);

            ProfileFragment profileFragment = (ProfileFragment) fm.findFragmentByTag(FRAGMENT_TAG_EDIT_PROFILE);
            if (profileFragment != null) {
                new ProfilePresenter(profileFragment, user);
            }

            BlockedUsersFragment blockedUsersFragment = (BlockedUsersFragment) fm.findFragmentByTag(FRAGMENT_TAG_BLOCKED_USERS);
            if (blockedUsersFragment != null) {
                new BlockedUsersPresenter(blockedUsersFragment, group);
            }

            InfoHelpFragment infoHelpFragment = (InfoHelpFragment) fm.findFragmentByTag(FRAGMENT_TAG_INFO_HELP);
            if (infoHelpFragment != null) {
                new InfoHelpPresenter(infoHelpFragment);
            }

            PrivacyFragment privacyFragment = (PrivacyFragment) fm.findFragmentByTag(FRAGMENT_TAG_PRIVACY);
            if (privacyFragment != null) {
                new PrivacyPresenter(privacyFragment);
            }

        } else {
            // First creation: the extra decides which single fragment is added, and an action
            // matching no case adds nothing and leaves the container empty.
            switch (extras.getString(ACTION)) {
                case PROFILE:
                    ProfileFragment profileFragment = ProfileFragment.newInstance();
                    new ProfilePresenter(profileFragment, user);

                    ft = fm.beginTransaction();
                    ft.add(R.id.fragment_main, profileFragment, FRAGMENT_TAG_EDIT_PROFILE);
                    ft.commit();
                    break;
                case PRIVACY:
                    PrivacyFragment privacyFragment = PrivacyFragment.newInstance();
                    new PrivacyPresenter(privacyFragment);

                    ft = fm.beginTransaction();
                    ft.add(R.id.fragment_main, privacyFragment, FRAGMENT_TAG_PRIVACY);
                    ft.commit();
                    break;
                case BLOCKED_USERS:
                    // The group extra is optional; without it the group stays null and the
                    // presenter is given null.
                    if (extras.containsKey(BLOCKED_USERS_GROUP)) {
                        group = extras.getParcelable(BLOCKED_USERS_GROUP);
                    }

                    ft = fm.beginTransaction();
                    BlockedUsersFragment blockedUsersFragment = BlockedUsersFragment.newInstance();
                    new BlockedUsersPresenter(blockedUsersFragment, group);

                    ft.add(R.id.fragment_main, blockedUsersFragment, FRAGMENT_TAG_BLOCKED_USERS);
                    ft.commit();
                    break;
                case INFO:
                    ft = fm.beginTransaction();

                    InfoHelpFragment infoHelpFragment = InfoHelpFragment.newInstance();
                    new InfoHelpPresenter(infoHelpFragment);

                    ft.add(R.id.fragment_main, infoHelpFragment, FRAGMENT_TAG_INFO_HELP);
                    ft.commit();
                    break;
            }
        }

        // Shows the up arrow, which onOptionsItemSelected handles.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //up button
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this activity rather than opening a parent screen, which returns the
            // user to whatever started it.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(String title) {
        // Fragments call this through SettingsInterface to title their own screen.
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void saveUser(User model) {
        // Keeps the edited user so onSaveInstanceState stores it and a ProfilePresenter rebuilt
        // after recreation receives it.
        user = model;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are Parcelable; a null user or group is stored as null and comes back as
        // null.
        super.onSaveInstanceState(outState);
        outState.putParcelable(USER, user);
        outState.putParcelable(GROUP, group);
    }
}
