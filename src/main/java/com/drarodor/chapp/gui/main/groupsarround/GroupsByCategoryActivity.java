/*
 * Shows one category's groups and opens further screens for its fragment. onCreate reads the
 * category id and name from the intent, passes them to a new presenter bound to the fragment, and
 * adds the fragment to fragment_main. Up closes the activity. The fragment calls startGroupChat to
 * open a group chat, and openGroupMembers to open the member list.
 */
package com.drarodor.chapp.gui.main.groupsarround;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.chat.ChatActivity;
import com.drarodor.chapp.gui.lists.users.UserListActivity;

/**
 * Lists the groups of one category, from the extras categoryId and categoryName.
 */
public class GroupsByCategoryActivity extends AppCompatActivity implements GroupsByCategoryInterface {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_framelayout);
        GroupsByCategoryFragment fragment = GroupsByCategoryFragment.newInstance();
        // A missing categoryId extra becomes 0 and a missing categoryName becomes null. Both go to
        // the presenter unchecked.
        new GroupsByCategoryPresenter(fragment, getIntent().getIntExtra("categoryId", 0), getIntent().getStringExtra("categoryName"));
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, fragment).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(String categoryName) {
        getSupportActionBar().setTitle(categoryName);
    }

    @Override
    public void startGroupChat(Group group) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra(ChatActivity.CHAT_TYPE, ChatActivity.CHAT_TYPE_GROUP);
        // The whole Group travels as an extra. ReportsActivity reads the same key as a Parcelable.
        intent.putExtra(ChatActivity.GROUP, group);
        startActivity(intent);
    }

    @Override
    public void openGroupMembers(Group group) {
        Intent intent = new Intent(this, UserListActivity.class);
        // Only the group's name and id travel here, not the Group itself.
        intent.putExtra(UserListActivity.GROUP_NAME, group.getName());
        intent.putExtra(UserListActivity.GROUP_ID, group.getId());
        startActivity(intent);
    }
}
