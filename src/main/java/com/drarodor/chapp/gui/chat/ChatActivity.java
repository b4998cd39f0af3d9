/*
 * Hosts one chat screen in a frame layout and picks a group chat or a private chat from the intent
 * extras. The chatType extra chooses the branch. A private chat takes the friend's name, avatar
 * and chat id plus the stored user's id, and a group chat takes a parcelable Group. Each branch
 * builds the fragment, passes it to a newly built presenter, and replaces whatever is in the
 * fragment_main container. onNewIntent runs the same dispatch, so a chat intent delivered to the
 * running activity swaps the fragment in place. The activity also starts video playback and the
 * reports, blocked-users and member-list screens.
 */
package com.drarodor.chapp.gui.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.gui.lists.users.UserListActivity;
import com.drarodor.chapp.gui.main.settings.SettingsActivity;
import com.drarodor.chapp.gui.reports.ReportsActivity;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.VideoInfo;

public class ChatActivity extends AppCompatActivity implements ChatActivityInterface {

    /**
     * Hold the last fragment manager and transaction used. Each open method overwrites both before
     * it commits, and nothing else reads them.
     */
    private FragmentManager fm;
    private FragmentTransaction ft;

    /**
     * Extra keys and values read in onCreate and onNewIntent. CHAT_TYPE must hold one of the two
     * CHAT_TYPE_ values. GROUP is also the key under which openReports passes the group on.
     */
    public static final String CHAT_TYPE = "chatType";
    public static final String CHAT_TYPE_PRIVATE = "chatPrivate";
    public static final String CHAT_TYPE_GROUP = "chatGroup";
    public static final String FRIEND_NAME = "friendName";
    public static final String FRIEND_AVATAR = "friendAvatar";
    public static final String PRIVATE_CHAT_ID = "privateChatId";
    public static final String GROUP = "group";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_framelayout);

        // Precondition: the launching intent must carry extras that include chatType. A switch on
        // a null String throws NullPointerException.
        Bundle bundle = getIntent().getExtras();
        String chatType = bundle.getString(CHAT_TYPE);

        // A chatType that matches neither constant falls through both cases, so no chat fragment
        // is added.
        switch (chatType){
            case CHAT_TYPE_PRIVATE:
                openPrivateChat(bundle.getString(FRIEND_NAME), bundle.getString(FRIEND_AVATAR), bundle.getString(PRIVATE_CHAT_ID));
                break;
            case CHAT_TYPE_GROUP:
                openGroupChat(bundle.getParcelable(GROUP));
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // getIntent is not updated here, so after this call it still returns the intent the
        // activity was created with.
        Bundle bundle = intent.getExtras();
        String chatType = bundle.getString(CHAT_TYPE);

        switch (chatType){
            case CHAT_TYPE_PRIVATE:
                reOpenPrivateChat(bundle.getString(FRIEND_NAME), bundle.getString(FRIEND_AVATAR), bundle.getString(PRIVATE_CHAT_ID));
                break;
            case CHAT_TYPE_GROUP:
                reOpenGroupChat(bundle.getParcelable(GROUP));
                break;
        }
    }

    private void openGroupChat(Group group) {

        GroupChatFragment groupChatFragment = GroupChatFragment.newInstance();
        // The activity does not store the presenter. Its constructor receives the fragment it
        // works with.
        new GroupChatPresenter(groupChatFragment, group);

        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        // replace also drops a chat fragment restored after recreation, which has no presenter.
        ft.replace(R.id.fragment_main, groupChatFragment);
        // commit only schedules the transaction, so the fragment is attached on a later pass of
        // the main thread, not before this method returns.
        ft.commit();
    }

    private void openPrivateChat(String friendName, String friendAvatar, String privateChatId) {

        PrivateChatFragment privateChatFragment = PrivateChatFragment.newInstance();
        // The current user's id comes from the object saved under the USER key in shared
        // preferences. getId is called on that object directly, so it must already be stored.
        new PrivateChatPresenter(privateChatFragment, friendName, friendAvatar, privateChatId, SharedPrefUtil.getObject("USER", User.class, this).getId());

        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        ft.replace(R.id.fragment_main, privateChatFragment);
        ft.commit();

    }
    private void reOpenGroupChat(Group group) {

        // Same steps as openGroupChat. A fresh fragment and presenter replace the chat already on
        // screen, so nothing from the earlier chat is reused.
        GroupChatFragment groupChatFragment = GroupChatFragment.newInstance();
        new GroupChatPresenter(groupChatFragment, group);

        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        ft.replace(R.id.fragment_main, groupChatFragment);
        ft.commit();
    }
    private void reOpenPrivateChat(String friendName, String friendAvatar, String privateChatId) {
        // Same steps as openPrivateChat, including the stored-user lookup, and the new fragment
        // replaces the current one.
        PrivateChatFragment privateChatFragment = PrivateChatFragment.newInstance();
        new PrivateChatPresenter(privateChatFragment, friendName, friendAvatar, privateChatId, SharedPrefUtil.getObject("USER", User.class, this).getId());

        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        ft.replace(R.id.fragment_main, privateChatFragment);
        ft.commit();
    }
    @Override
    public void setActionBar(Toolbar actionBar) {
        setSupportActionBar(actionBar);
        // This runs after setSupportActionBar, so getSupportActionBar returns the new toolbar. The
        // toolbar then shows the up arrow but hides the home icon and the default title.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void startVideoPlayer(Uri uri) {
        GiraffePlayer.play(this, new VideoInfo(uri));
    }

    @Override
    public void openReports(Group group) {
        Bundle intentExtras = new Bundle();
        // ReportsActivity receives the group under the same GROUP key this activity reads.
        intentExtras.putParcelable(GROUP, group);

        Intent intent = new Intent(this, ReportsActivity.class);
        intent.putExtras(intentExtras);
        startActivity(intent);
    }

    @Override
    public void openBlockedUsers(Group group) {
        Bundle intentExtras = new Bundle();
        // SettingsActivity gets the group under its own key, plus an action extra set to
        // blocked_users.
        intentExtras.putParcelable("blockedUsersGroup", group);
        intentExtras.putString("action", "blocked_users");
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtras(intentExtras);
        startActivity(intent);
    }

    @Override
    public void openGroupMembers(Group group) {
        Bundle intentExtras = new Bundle();
        // Only the group's name and id are passed as strings, not the parcelable Group.
        intentExtras.putString("groupName", group.getName());
        intentExtras.putString("groupId", group.getId());
        Intent intent = new Intent(this, UserListActivity.class);
        intent.putExtras(intentExtras);
        startActivity(intent);
    }
}
