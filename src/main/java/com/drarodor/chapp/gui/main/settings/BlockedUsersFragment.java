/*
 * Shows the blocked-users list inside the settings host. It inflates a list and a progress bar,
 * sets the host's title, and lets the presenter push users and progress state into it. Unblock
 * taps come from the adapter through removeFromBlocked and go straight to the presenter.
 */
package com.drarodor.chapp.gui.main.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.adapter.BlockedUsersAdapter;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.gui.main.MainContracts;

import java.util.List;

public class BlockedUsersFragment extends BaseFragment<MainContracts.BlockedUsersPresenter> implements MainContracts.BlockedUsersView, BlockedUsersAdapter.BlockedUsersAdapterInterface {

    private ListView listView;
    private BlockedUsersAdapter adapter;
    private SettingsInterface callback;
    private ProgressBar progressBar;

    public static BlockedUsersFragment newInstance() {
        BlockedUsersFragment fragment = new BlockedUsersFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host lacks SettingsInterface, since onCreateView calls
        // callback.setTitle and would otherwise meet a null callback.
        if (!(context instanceof SettingsInterface)) {
            throw new IllegalArgumentException(context + " should implement " + SettingsInterface.class.getSimpleName());
        }
        this.callback = (SettingsInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.layout_blocked_users, container, false);

        listView = (ListView) fragmentView.findViewById(R.id.lst_blocked_users);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
        // The adapter gets this fragment as its callback interface, which is how taps in a row
        // reach removeFromBlocked.
        adapter = new BlockedUsersAdapter(getActivity().getLayoutInflater(), this);
        listView.setAdapter(adapter);

        callback.setTitle(getString(R.string.blocked_users));

        return fragmentView;
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showUsers(List<User> users) {
        // Passes the whole list to the adapter in one call.
        adapter.addUser(users);
    }

    @Override
    public void removeFromBlocked(User user) {
        // Unblocking is left entirely to the presenter, which refetches and redraws the list once
        // the request ends.
        presenter.removeUserFromBlocked(user);
    }
}
