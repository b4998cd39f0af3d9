/*
 * Defines the presenter and view contract for the group users screen. The presenter creates
 * private chats, and the view shows a title, a user list and a newly opened chat.
 */
package com.drarodor.chapp.gui.lists.users;

import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.BasePresenter;
import com.drarodor.chapp.gui.BaseView;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;

import java.util.List;

public interface UserListContracts {

    interface UserListPresenter extends BasePresenter {

        void addPrivateChat(User user);
    }

    interface UserListView extends BaseView<UserListPresenter> {

        void setTitle(String groupName);

        void showUsers(List<User> users);

        void startChat(User user, PrivateChatResponse privateChatResponse);

    }
}
