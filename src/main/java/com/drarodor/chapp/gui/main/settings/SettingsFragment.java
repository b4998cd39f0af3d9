/*
 * Settings menu page inside the main screen, which inflates five rows and turns each tap into a
 * navigation request on the host activity. The host must implement MainActivityInterface, which is
 * checked on attach. The host then opens the profile, privacy, info or blocked-user screens, or
 * logs out.
 */
package com.drarodor.chapp.gui.main.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.gui.main.MainActivityInterface;
import com.drarodor.chapp.gui.main.MainContracts;

public class SettingsFragment extends BaseFragment<MainContracts.SettingsPresenter> implements MainContracts.SettingsView, View.OnClickListener {
    private LinearLayout layoutProfil;
    private LinearLayout layoutPrivacy;
    private LinearLayout layoutHelp;
    private LinearLayout layoutBlockedUsers;
    private RelativeLayout layoutDelete;

    private MainActivityInterface callback;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here on attach means the callback is set for every later call in onCreateView
        // and onClick.
        if (!(context instanceof MainActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement " + MainActivityInterface.class.getSimpleName());
        }

        callback = (MainActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);

        layoutPrivacy = (LinearLayout) view.findViewById(R.id.layout_privacy);
        layoutProfil = (LinearLayout) view.findViewById(R.id.layout_profile);
        layoutHelp = (LinearLayout) view.findViewById(R.id.layout_info);
        layoutDelete = (RelativeLayout) view.findViewById(R.id.layout_account_delete);
        layoutBlockedUsers = (LinearLayout) view.findViewById(R.id.layout_blocked_users);

        // One listener serves all five rows; onClick tells them apart by view id.
        layoutPrivacy.setOnClickListener(this);
        layoutProfil.setOnClickListener(this);
        layoutHelp.setOnClickListener(this);
        layoutDelete.setOnClickListener(this);
        layoutBlockedUsers.setOnClickListener(this);

        // The host title is set each time the view is built, so returning to this page restores
        // it.
        callback.setTitle(getString(R.string.settings));

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The delete-account row only asks the host to log out.
            case R.id.layout_account_delete:
                if (callback != null) {
                    callback.logOut();
                }
                break;
            case R.id.layout_blocked_users:
                callback.openBlockedUsers();
                break;
            case R.id.layout_info:
                callback.openInfo();
                break;
            case R.id.layout_privacy:
                callback.openPrivacy();
                break;
            case R.id.layout_profile:
                callback.openEditProfile();
                break;
        }
    }
}
