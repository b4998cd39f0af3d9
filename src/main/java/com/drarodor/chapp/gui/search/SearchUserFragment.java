/*
 * Screen for finding users by typed text and starting a private chat with one of them. Every text
 * change sends the whole field text to the presenter, whose results come back through showUsers
 * into the list adapter. Clicking a row or an avatar opens a profile dialog whose start button
 * asks the presenter to create a private chat; the presenter then calls startChat, which hands the
 * nickname, avatar URL and chat id to the hosting activity.
 */
package com.drarodor.chapp.gui.search;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.DialogUtils;
import com.drarodor.chapp.adapter.SearchUsersListAdapter;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;

import java.util.List;

public class SearchUserFragment extends BaseFragment<SearchContracts.SearchUserPresenter>
        implements SearchContracts.SearchUserView, AdapterView.OnItemClickListener,
        SearchUsersListAdapter.SearchUsersAdapterInterface {

    /**
     * Host activity, set in onAttach; used to open the private chat.
     */
    private SearchActivityInterface callback;
    private EditText txtNick;
    private ListView lstUsers;
    private SearchUsersListAdapter adapter;
    private ProgressBar progressBar;
    private Dialog profileDialog;

    private User myUser = null;

    /**
     * Creates the fragment without an arguments bundle; its state comes from the presenter and the
     * host.
     */
    public static SearchUserFragment newInstance() {
        SearchUserFragment fragment = new SearchUserFragment();
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks SearchActivityInterface fails at once with
        // IllegalArgumentException, before any chat could be started.
        if (!(context instanceof SearchActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement " + SearchActivityInterface.class.getSimpleName());
        }
        callback = (SearchActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_user, container, false);
        txtNick = view.findViewById(R.id.txt_name);
        lstUsers = view.findViewById(R.id.lst_users);
        progressBar = view.findViewById(R.id.progressBar);
        // The fragment itself is passed as the adapter's listener, so avatar taps arrive in
        // onAvatarClick.
        adapter = new SearchUsersListAdapter(this.getContext(), getActivity(), this);
        lstUsers.setAdapter(adapter);
        txtNick.addTextChangedListener(new mTextWatcher(txtNick));
        lstUsers.setOnItemClickListener(this);
        getActivity().setTitle(getString(R.string.search_for_user));

        return view;
    }

    class mTextWatcher implements TextWatcher {

        private EditText selectedEditText;

        public mTextWatcher(EditText editText) {
            selectedEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on each change, deletions included, so typing "ab" sends two searches, for "a"
            // and then "ab", and clearing the field searches for the empty text.
            presenter.searchUser(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row's item is read back from the adapter and cast to User.
        final User selected = (User) parent.getAdapter().getItem(position);
        DialogUtils.showProfile(selected, profileDialog, getContext(), new DialogUtils.ProfileDialogInterface() {
            @Override
            public void onStartClick() {
                presenter.addPrivateChat(selected);
            }
        });
    }

    @Override
    public void onAvatarClick(final User user) {
        // Same profile dialog as a row click, reached from the avatar instead; only its start
        // button triggers a chat request.
        DialogUtils.showProfile(user, profileDialog, getContext(), new DialogUtils.ProfileDialogInterface() {
            @Override
            public void onStartClick() {
                presenter.addPrivateChat(user);
            }
        });
    }


    @Override
    public void showUsers(List<User> list) {
        adapter.updateUsers(list);
    }

    @Override
    public void startChat(User user, PrivateChatResponse response) {
        // The chat id comes from the server response; the nickname and avatar come from the user
        // that was clicked.
        callback.startPrivateChat(user.getNickname(), user.getAvatarUrl(), response.getChatId());
    }

    @Override
    public void onPause() {
        // Dismissing on pause keeps a showing dialog from outliving the screen it belongs to.
        if (profileDialog != null && profileDialog.isShowing()) {
            profileDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void showError() {
        // Shown when creating a private chat fails.
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }
}
