/*
 * Navigation and session callbacks that the main screen implements: opening chats, member lists,
 * settings pages and compass screens, setting the title, and signing out.
 */
package com.drarodor.chapp.gui.main;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.User;

import java.util.List;

public interface MainActivityInterface {

	void logOut();

	void startGroupChat(Group group);

	void openGroupsByCategory(int categoryId, String categoryName);

	void showCompassList(List<User> users, String city, String country);

	void setTitle(String title);

	void startPrivateChat(String friend, String receiver, String chatId);

	void showCompass();

	void openGroupMembers(Group group);

	void openBlockedUsers();

	void openEditProfile();

	void openPrivacy();

	void openInfo();
}
