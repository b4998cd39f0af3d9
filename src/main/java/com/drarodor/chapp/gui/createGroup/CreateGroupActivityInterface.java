/*
 * Actions that group-creation fragments or presenters call on the host activity, including
 * navigation, title, saving the group draft and saving the chosen location.
 */
package com.drarodor.chapp.gui.createGroup;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.retrofit.nominatim.models.ReverseSearchResponse;

public interface CreateGroupActivityInterface {
    void openCreateGroupFragment();
    void saveModel(Group group);
    void setTitle(String title);
    void openGroupChat(Group group);
    void onBackPressed();
    void finish();
    void selectLocation();
    void saveReverseSearchResponse(ReverseSearchResponse reverseSearchResponse, String finalTown);
}
