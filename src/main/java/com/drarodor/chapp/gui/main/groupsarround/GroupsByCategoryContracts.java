/*
 * Declares the contract between the category groups screen and its presenter. The presenter loads
 * data for a group, and the view receives it through callbacks that carry back the same widgets
 * the presenter was given, so one dialog's fields can be filled once the data arrives. The view
 * also shows the category title and the group list, opens a chat and closes the properties dialog.
 */
package com.drarodor.chapp.gui.main.groupsarround;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.BasePresenter;
import com.drarodor.chapp.gui.BaseView;
import com.drarodor.chapp.retrofit.chapp.models.ReportsAndBlockedUsers;

import java.util.List;

public interface GroupsByCategoryContracts {

    interface GroupsByCategoryPresenter extends BasePresenter {
        void loadAdmin(ImageView imgAdminAvatar, String creatorId, TextView txtAdminName, ImageView imgDeleteGroup, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutReports, RelativeLayout layoutBlockedUsers, Group group);

        /**
         * Takes layoutBlockedUsers before layoutReports, the reverse of loadAdmin, and callers
         * must keep this order.
         */
        void loadReportsAndBlockedUsers(TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutBlockedUsers, RelativeLayout layoutReports, Group group);

        void loadMessagesCount(TextView txtMessagesCount);

        void loadUsersCount(String id, TextView txtUsersCount);

        void addGroup(Group group);

        void removeGroup(Group group);
    }

    interface GroupsByCategoryView extends BaseView<GroupsByCategoryPresenter> {
        void showTitle(String categoryName);

        void showGroups(List<Group> groups);

        void checkAdmin(User admin, ImageView imgAdminAvatar, TextView txtAdminName, ImageView imgDeleteGroup, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutReports, RelativeLayout layoutBlockedUsers, Group group);

        void showReportsAndblockedUsers(ReportsAndBlockedUsers reportsAndBlockedUsers, TextView txtReports, TextView txtBlockedUsers, RelativeLayout layoutBlockedUsers, RelativeLayout layoutReports);

        /**
         * count is the exact number to display; the view only converts it to text.
         */
        void showUserCounts(TextView txtUsersCount, Long count);

        void startGroupChat(Group group);

        void hidePropertiesDialog();
    }
}
