/*
 * Hosts one search screen, picked by the SEARCH_TYPE extra of the starting intent: group search,
 * user search, a group map or contact search. Each one is a fragment created together with its
 * presenter and placed in R.id.fragment_main. Through SearchActivityInterface the activity opens
 * chats and member lists, sets the title, swaps between the group map and its list, and takes in
 * the contact search model. That model is written to shared preferences in onSaveInstanceState and
 * read back during recreation. The camera position is kept in a field so the map can reopen at the
 * spot the list was opened from.
 */
package com.drarodor.chapp.gui.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.gui.chat.ChatActivity;
import com.drarodor.chapp.gui.lists.users.UserListActivity;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.List;

public class SearchActivity extends AppCompatActivity implements SearchActivityInterface {

    /**
     * Key of the intent extra. Its value is one of the four SEARCH_ constants below, and that
     * value picks the fragment in onCreate.
     */
    public static final String SEARCH_TYPE = "search_type";
    public static final String SEARCH_GROUP = "search_group";
    public static final String SEARCH_USER = "search_user";
    public static final String SEARCH_GROUP_MAP = "search_group_map";
    public static final String SEARCH_CONTACTS = "search_contacts";
    /**
     * Only the contacts fragment is added with a tag, so it is the only fragment onCreate can look
     * up again after recreation.
     */
    private static final String FRAGMENT_TAG_SEARCH_CONTACTS = "fragmentTagSearchContacts";

    /**
     * Contact search state, set by saveContactSearchInnerModel and stored under KEY_INNER_MODEL in
     * shared preferences rather than in the Bundle. It is null until one of these sets it.
     */
    private SearchContactInnerModelList searchInnerModel;
    private static final String KEY_INNER_MODEL = "keyInnerModel";
    private FragmentTransaction ft;
    private FragmentManager fm;
    /**
     * Null until showGroupListFromMap stores a position, so the first map opened from onCreate
     * gets null.
     */
    private CameraPosition cameraPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_framelayout);

        // The intent must carry extras that include SEARCH_TYPE. A missing Bundle throws on
        // getString, and a switch on a null String throws NullPointerException.
        String searchType = getIntent().getExtras().getString(SEARCH_TYPE);

        fm = getSupportFragmentManager();

        if(savedInstanceState!=null) {
            // reattach a presenter to a contacts fragment restored after a configuration change
            searchInnerModel = SharedPrefUtil.getObject(KEY_INNER_MODEL, SearchContactInnerModelList.class,this);

            SearchContactFragment f = (SearchContactFragment) fm.findFragmentByTag(FRAGMENT_TAG_SEARCH_CONTACTS);
            if(f!=null){
                SearchContactPresenter fragmentPresenter = new SearchContactPresenter(f,searchInnerModel);

            }
        }

        // A type matching no case adds no fragment, and the container stays empty. replace drops a
        // fragment restored after recreation, so only the new one stays.
        switch (searchType) {
            case SEARCH_GROUP:
                SearchGroupFragment searchFragment = SearchGroupFragment.newInstance();

                // The presenter lives only in a local variable. The activity keeps no reference to
                // it after onCreate.
                SearchGroupPresenter fragmentPresenter = new SearchGroupPresenter(searchFragment);

                ft = fm.beginTransaction();
                ft.replace(R.id.fragment_main, searchFragment);
                ft.commit();


                break;
            case SEARCH_USER:
                SearchUserFragment searchUserFragment = SearchUserFragment.newInstance();

                SearchUserPresenter searchUserPresenter = new SearchUserPresenter(searchUserFragment);

                ft = fm.beginTransaction();
                ft.replace(R.id.fragment_main, searchUserFragment);
                ft.commit();

                break;

            case SEARCH_GROUP_MAP:

                SearchGroupMapFragment searchGroupMapFragment = SearchGroupMapFragment.newInstance();
                SearchGroupMapPresenter searchGroupMapPresenter = new SearchGroupMapPresenter(searchGroupMapFragment, cameraPosition);

                ft = fm.beginTransaction();
                ft.replace(R.id.fragment_main, searchGroupMapFragment);
                ft.commit();

                break;

            case SEARCH_CONTACTS:

                SearchContactFragment searchContactFragment = SearchContactFragment.newInstance();
                // After recreation this gets the model read back from shared preferences above;
                // otherwise it gets null.
                SearchContactPresenter searchContactPresenter = new SearchContactPresenter(searchContactFragment,searchInnerModel);

                ft = fm.beginTransaction();
                // The tag lets a later recreation find this fragment under
                // FRAGMENT_TAG_SEARCH_CONTACTS.
                ft.replace(R.id.fragment_main,searchContactFragment,FRAGMENT_TAG_SEARCH_CONTACTS);
                ft.commit();

                break;
        }


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved to shared preferences, not to outState. onCreate and onRestoreInstanceState read
        // it back by the same key.
        SharedPrefUtil.putObject(KEY_INNER_MODEL,searchInnerModel,this);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        searchInnerModel = SharedPrefUtil.getObject(KEY_INNER_MODEL,SearchContactInnerModelList.class,this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this activity, and the item is still passed on to super.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startGroupChat(Group lastSearchGroups) {
        Bundle bundle = new Bundle();
        // These are the keys and values ChatActivity is started with for a group chat.
        // startPrivateChat uses the same "chatType" key with the value "chatPrivate".
        bundle.putString("chatType", "chatGroup");
        bundle.putParcelable("group", lastSearchGroups);

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void setTitle(String title) {

        getSupportActionBar().setTitle(title);
    }

    @Override
    public void startPrivateChat(String chappUserNick, String chappUserAvatar, String privateChatId) {
        Bundle bundle = new Bundle();
        bundle.putString("chatType", "chatPrivate");
        bundle.putString("friendName", chappUserNick);
        bundle.putString("friendAvatar", chappUserAvatar);
        bundle.putString("privateChatId", privateChatId);

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void showGroupListFromMap(List<Group> lastSearchGroups, CameraPosition cameraPosition) {

        // Kept so showGroupMapFromList can reopen the map at this camera position.
        this.cameraPosition = cameraPosition;

        SearchGroupMapListFragment searchGroupMapListFragment = SearchGroupMapListFragment.newInstance();
        SearchGroupMapListPresenter searchGroupMapListPresenter = new SearchGroupMapListPresenter(searchGroupMapListFragment, lastSearchGroups);

        ft = fm.beginTransaction();
        // replace removes the map fragment, so going back to the map makes showGroupMapFromList
        // build a new one.
        ft.replace(R.id.fragment_main, searchGroupMapListFragment);
        ft.commit();
    }

    @Override
    public void showGroupMapFromList() {
        SearchGroupMapFragment searchGroupMapFragment = SearchGroupMapFragment.newInstance();
        SearchGroupMapPresenter searchGroupMapPresenter = new SearchGroupMapPresenter(searchGroupMapFragment, cameraPosition);

        ft = fm.beginTransaction();
        ft.replace(R.id.fragment_main, searchGroupMapFragment);
        ft.commit();
    }

    @Override
    public void openGroupMembers(Group lastSearchGroups) {
        Bundle bundle = new Bundle();
        // UserListActivity gets the group's name and id as plain strings.
        bundle.putString("groupName", lastSearchGroups.getName());
        bundle.putString("groupId", lastSearchGroups.getId());

        Intent intent = new Intent(this, UserListActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void saveContactSearchInnerModel(SearchContactInnerModelList searchContactInnerModel) {
        // Only stored here. It reaches shared preferences at the next onSaveInstanceState.
        this.searchInnerModel = searchContactInnerModel;
    }

}
