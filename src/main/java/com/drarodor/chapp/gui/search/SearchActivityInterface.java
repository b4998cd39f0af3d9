/*
 * Callbacks that SearchActivity implements for its search screens: starting private or group
 * chats, setting the title, switching between the group map and its list, opening a group's
 * members and keeping the contact search model.
 */
package com.drarodor.chapp.gui.search;

import com.drarodor.chapp.Group;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.List;

public interface SearchActivityInterface {

    void startPrivateChat(String chappUserNick, String chappUserAvatar, String privateChatId);

    void startGroupChat(Group lastSearchGroups);

    void setTitle(String title);

    void showGroupListFromMap(List<Group> lastSearchGroups, CameraPosition cameraPosition);

    void showGroupMapFromList();

    void openGroupMembers(Group lastSearchGroups);

    void saveContactSearchInnerModel(SearchContactInnerModelList searchContactInnerModelList);

}
