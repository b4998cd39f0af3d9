/*
 * Host callbacks for setting the title, opening a chat and showing members.
 */
package com.drarodor.chapp.gui.main.groupsarround;

import com.drarodor.chapp.Group;

public interface GroupsByCategoryInterface {
    void setTitle(String categoryName);

    void startGroupChat(Group group);

    void openGroupMembers(Group group);
}
