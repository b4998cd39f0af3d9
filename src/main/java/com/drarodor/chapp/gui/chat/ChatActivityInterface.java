/*
 * Operations ChatActivity implements for chat screens: toolbar setup, video playback, and the
 * group reports, blocked-users and member screens. The inherited Activity.finish satisfies finish.
 */
package com.drarodor.chapp.gui.chat;

import android.net.Uri;
import android.support.v7.widget.Toolbar;

import com.drarodor.chapp.Group;

public interface ChatActivityInterface {
    void setActionBar(Toolbar actionBar);

    void startVideoPlayer(Uri uri);

    void openReports(Group group);

    void openBlockedUsers(Group group);

    void openGroupMembers(Group group);

    void finish();
}
