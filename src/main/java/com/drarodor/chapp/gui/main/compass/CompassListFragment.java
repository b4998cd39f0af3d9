/*
 * Shows the nearby users as a grid together with the city and country, as the counterpart of the
 * compass screen. Its presenter fills the grid through showUsers and the place labels through
 * showLocation. Tapping a cell opens the profile dialog, whose start button asks the presenter for
 * a private chat. The presenter answers through startChat, which hands the nickname, avatar and
 * chat id to the host activity. The compass button switches back through the same host callback.
 */
package com.drarodor.chapp.gui.main.compass;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.DialogUtils;
import com.drarodor.chapp.adapter.CompassGridAdapter;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.gui.main.MainActivityInterface;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;

import java.util.List;

public class CompassListFragment extends BaseFragment<MainContracts.CompassListPresenter>
        implements MainContracts.CompassListView, View.OnClickListener, AdapterView.OnItemClickListener {

    private MainActivityInterface callback;
    private ImageButton btnCompass;
    private TextView txtCountry;
    private TextView txtCity;
    private GridView gridView;
    private CompassGridAdapter gridAdapter;

    private Dialog profilDialog;

    public static CompassListFragment newInstance() {
        return new CompassListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MainActivityInterface; it is used both to return to the compass
        // and to open chats.
        if (!(context instanceof MainActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement " + MainActivityInterface.class.getSimpleName());
        }
        callback = (MainActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compass_list, container, false);

        txtCountry = view.findViewById(R.id.txt_country);
        txtCity = view.findViewById(R.id.txt_city);
        gridView = view.findViewById(R.id.grid_users);
        btnCompass = view.findViewById(R.id.btn_compass);

        btnCompass.setOnClickListener(this);
        gridView.setOnItemClickListener(this);

        gridAdapter = new CompassGridAdapter(getActivity().getLayoutInflater());
        gridView.setAdapter(gridAdapter);

        return view;
    }

    @Override
    public void showUsers(List<User> users) {
        gridAdapter.addUsers(users);
    }

    @Override
    public void showLocation(String city, String country) {
        txtCity.setText(city);
        txtCountry.setText(country);
    }

    @Override
    public void onClick(View v) {
        // Compared against the button's own id, so any other view clicked through this listener is
        // ignored.
        if (v.getId() == btnCompass.getId()) {
            callback.showCompass();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A grid tap only opens the profile; a chat starts from the dialog's start button.
        showProfile((User) parent.getAdapter().getItem(position));
    }

    private void showProfile(final User user) {
        DialogUtils.showProfile(user, profilDialog, getContext(), new DialogUtils.ProfileDialogInterface() {
            @Override
            public void onStartClick() {
                presenter.addUser(user);
            }
        });
    }

    @Override
    public void startChat(User user, PrivateChatResponse privateChatResponse) {
        callback.startPrivateChat(user.getNickname(), user.getAvatarUrl(), privateChatResponse.getChatId());
    }
}
