/*
 * Lists the callbacks the users fragment needs from its hosting activity.
 */
package com.drarodor.chapp.gui.lists.users;

public interface UserListInterface {

    void startPrivateChat(String name,String avatar,String chatId);
    void setTitle(String title);
    void finish();
}
