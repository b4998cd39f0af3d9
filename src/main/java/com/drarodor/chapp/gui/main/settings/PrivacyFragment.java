/*
 * Lets the user choose who sees them online: everybody, contacts only or nobody. Each option row
 * is a click target mapped to a pair of flags (global, friends) that is sent to the presenter.
 * showVisibility derives the active choice from the same two flags and marks it with an indicator
 * image. While an update is in flight, the presenter drives the progress bar and error feedback.
 * The host must implement SettingsInterface to receive the title.
 */
package com.drarodor.chapp.gui.main.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.gui.main.MainContracts;

public class PrivacyFragment extends BaseFragment<MainContracts.PrivacyPresenter> implements MainContracts.PrivacyView, View.OnClickListener {

    /**
     * Clickable rows for the three choices; each row's view id decides which flag pair onClick
     * sends.
     */
    private RelativeLayout layoutOnlineEverybody, layoutOnlineContacts, layoutOnlineNobody;
    /**
     * Indicator images, one per row, of which showVisibility makes at most one visible.
     */
    private ImageView imgOnlineEverybody, imgOnlineNobody, imgOnlineContacts;
    private SettingsInterface callback;
    private ProgressBar progressBar;

    public static PrivacyFragment newInstance() {
        PrivacyFragment fragment = new PrivacyFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof SettingsInterface)) {
            // Fails at attach when the host lacks SettingsInterface, since the title is set
            // through callback during onCreateView.
            throw new IllegalArgumentException(context + " should implement " + SettingsInterface.class.getSimpleName());
        }
        this.callback = (SettingsInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_privacy, container, false);

        layoutOnlineEverybody = (RelativeLayout) fragmentView.findViewById(R.id.layout_online_everybody);
        layoutOnlineContacts = (RelativeLayout) fragmentView.findViewById(R.id.layout_online_friends);
        layoutOnlineNobody = (RelativeLayout) fragmentView.findViewById(R.id.layout_online_nobody);

        imgOnlineEverybody = (ImageView) fragmentView.findViewById(R.id.img_online_everybody);
        imgOnlineNobody = (ImageView) fragmentView.findViewById(R.id.img_online_nobody);
        imgOnlineContacts = (ImageView) fragmentView.findViewById(R.id.img_online_contacts);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);

        // One listener serves all three rows, and onClick tells them apart by view id.
        layoutOnlineEverybody.setOnClickListener(this);
        layoutOnlineContacts.setOnClickListener(this);
        layoutOnlineNobody.setOnClickListener(this);

        callback.setTitle(getString(R.string.privacy));

        return fragmentView;
    }


    @Override
    public void onClick(View v) {
        // Maps rows to (global, friends): everybody gives (true, true), contacts gives (false,
        // true) and nobody gives (false, false).
        switch (v.getId()) {
            case R.id.layout_online_everybody:
                presenter.setUserVisibility(true, true);
                break;
            case R.id.layout_online_friends:
                presenter.setUserVisibility(false, true);
                break;
            case R.id.layout_online_nobody:
                presenter.setUserVisibility(false, false);
                break;
        }
    }

    @Override
    public void showError() {
        // Shown by the presenter when the profile update fails.
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showVisibility(User user) {
        // All three indicators are hidden first, so earlier state cannot linger after a redraw.
        imgOnlineEverybody.setVisibility(View.GONE);
        imgOnlineContacts.setVisibility(View.GONE);
        imgOnlineNobody.setVisibility(View.GONE);

        // The three conditions are disjoint, so at most one indicator turns visible; global true
        // with friends false matches none of them, leaving all three hidden.
        if (user.isVisibilityGlobal() && user.isVisibilityFriends()) {
            imgOnlineEverybody.setVisibility(View.VISIBLE);
        }
        if (!user.isVisibilityGlobal() && user.isVisibilityFriends()) {
            imgOnlineContacts.setVisibility(View.VISIBLE);
        }

        if (!user.isVisibilityFriends() && !user.isVisibilityGlobal()) {
            imgOnlineNobody.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }
}
