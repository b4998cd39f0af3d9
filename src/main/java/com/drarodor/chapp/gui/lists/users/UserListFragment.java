/*
 * Shows a group's users in a vertical RecyclerView and passes user actions along. When the adapter
 * reports a user through showProfile, a profile dialog opens, and its start button asks the
 * presenter to create a private chat. When the presenter answers through startChat, the fragment
 * hands the nickname, avatar and chat id to the host activity and then finishes that activity. The
 * host must implement UserListInterface, which onAttach enforces.
 */
package com.drarodor.chapp.gui.lists.users;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.DialogUtils;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;

import java.util.List;

public class UserListFragment extends BaseFragment<UserListContracts.UserListPresenter> implements UserListContracts.UserListView,UserListAdapter.UsersListAdapterInterface {

    private UserListInterface callback;
    private RecyclerView recyclerViewMemebers;
    private UserListAdapter usersListAdapter;

    public static UserListFragment newInstance(){
        return new UserListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time means a wrong host is caught right away, not later when a
        // callback is first used.
        if(context instanceof UserListInterface){
            callback = (UserListInterface) context;
        } else {
            throw new IllegalArgumentException(context + " should implement " + UserListInterface.class.getSimpleName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_members,container,false);
        recyclerViewMemebers = view.findViewById(R.id.lst_users);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewMemebers.setLayoutManager(manager);
        // The adapter takes this fragment as its listener, so row events come back through
        // UsersListAdapterInterface.showProfile.
        usersListAdapter = new UserListAdapter(getActivity().getLayoutInflater(),this);
        recyclerViewMemebers.setAdapter(usersListAdapter);
        return view;
    }

    @Override
    public void showProfile(final User user) {
        DialogUtils.showProfile(user, new Dialog(getContext()), getContext(), new DialogUtils.ProfileDialogInterface() {
            @Override
            public void onStartClick() {
                // presenter is the BaseFragment field that the presenter's constructor sets. The
                // chat result comes back asynchronously through startChat.
                presenter.addPrivateChat(user);
            }
        });
    }

    @Override
    public void startChat(User user, PrivateChatResponse privateChatResponse) {
        callback.startPrivateChat(user.getNickname(),user.getAvatarUrl(),privateChatResponse.getChatId());
        // The users screen finishes after the chat is started, so it does not sit in the back
        // stack behind the chat.
        callback.finish();

    }

    @Override
    public void setTitle(String groupName) {
        // The title is always the fixed users string resource, whatever group name is passed in.
        callback.setTitle(getString(R.string.users));
    }

    @Override
    public void showUsers(List<User> users) {
        usersListAdapter.addUsers(users);
    }
}
