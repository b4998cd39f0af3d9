/*
 * Hosts the group users screen. It reads a group id and name from the launching intent, creates a
 * UserListFragment, ties a UserListPresenter to it and places the fragment in the frame layout.
 * Because it implements UserListInterface, the fragment can call back into it to set the action
 * bar title, open a private chat in ChatActivity, or finish the activity. The action bar's up
 * arrow closes the screen.
 */
package com.drarodor.chapp.gui.lists.users;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.chat.ChatActivity;

public class UserListActivity extends AppCompatActivity implements UserListInterface {

    /**
     * These are the intent extra keys that onCreate reads. A caller starting this activity must
     * put both of them.
     */
    public static final String GROUP_ID = "groupId";
    public static final String GROUP_NAME = "groupName";
    private FragmentManager fm;
    private FragmentTransaction ft;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_framelayout);
        Bundle bundle = getIntent().getExtras();
        String groupId = bundle.getString(GROUP_ID);
        String groupName = bundle.getString(GROUP_NAME);
        openGroupMembersFragment(groupId,groupName);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void openGroupMembersFragment(String groupId, String groupName){
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        UserListFragment.newInstance();
        UserListFragment fragment = UserListFragment.newInstance();
        // The presenter is not kept in a field. Its constructor passes itself to the fragment
        // through setPresenter, and that is the only link between them.
        new UserListPresenter(fragment,groupId,groupName);
        // replace swaps out whatever fragment R.id.fragment_main holds, so only this list is
        // shown.
        ft.replace(R.id.fragment_main,fragment);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes this activity instead of navigating to a parent. The item is
        // still passed on to super.
        if(item.getItemId()==android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startPrivateChat(String nickname, String avatarUrl, String chatId) {
        Bundle extras = new Bundle();
        // These extras mark the chat as private and carry the friend's name, avatar and the chat
        // id returned by the server.
        extras.putString("chatType","chatPrivate");
        extras.putString("friendName",nickname);
        extras.putString("friendAvatar",avatarUrl);
        extras.putString("privateChatId",chatId);
        Intent intent = new Intent(this,ChatActivity.class);
        intent.putExtras(extras);
        // If a ChatActivity is already running in the task, REORDER_TO_FRONT brings it to the
        // front instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void setTitle(String categoryName) {
        // The fragment calls this through UserListInterface to set the action bar title.
        getSupportActionBar().setTitle(categoryName);
    }
}
