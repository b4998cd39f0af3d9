/*
 * Shows the user's private chats in a list and keeps each row's last-message preview live from
 * Firebase Realtime Database. The presenter loads the chats and calls showChats. showChats hands
 * the rows to PrivateChatsAdapter and swaps the per-chat listeners kept in lastMessageListeners.
 * Each of those listeners pushes the newest message of its chat into the adapter. Tapping a row
 * opens the chat through the hosting activity, and a long press opens a dialog that asks the
 * presenter to delete the chat or to block the partner. Pulling down or tapping the empty-view
 * button reloads, and onDestroyView detaches every listener.
 */
package com.drarodor.chapp.gui.main.chats;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.drarodor.chapp.PrivateMessage2;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.DialogUtils;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.gui.main.MainActivityInterface;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatItem;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatsFragment extends BaseFragment<MainContracts.ChatsPresenter> implements MainContracts.ChatsView, PrivateChatsAdapter.PrivateChatInterface, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemLongClickListener {
    /**
     * The hosting activity, set in onAttach; every path that opens a private chat goes through it.
     */
    private MainActivityInterface callback;
    private ListView lstUsers;
    private PrivateChatsAdapter privateChatsAdapter;
    private Dialog removeDialog;
    private Dialog profileDialog;
    private ImageButton btnRefresh;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Root of the Firebase database, set in onCreateView; showChats builds its queries from it, so
     * showChats must not run before the view exists.
     */
    private DatabaseReference databaseReference;
    /**
     * The last-message listeners of the rows shown; a reload replaces them.
     */
    private Map<Query, ValueEventListener> lastMessageListeners = new HashMap<>();


    public static ChatsFragment newInstance() {
        return new ChatsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time rather than later, when a row tap or the profile dialog's start
        // button would call into callback.
        if (!(context instanceof MainActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement "
                    + MainActivityInterface.class.getSimpleName());
        }
        callback = (MainActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_users_tab, container, false);
        lstUsers = (ListView) view.findViewById(R.id.lst_items);
        // The same btn_empty view is both the list's empty view and btnRefresh, so an empty list
        // shows a button that reloads the chats.
        lstUsers.setEmptyView(view.findViewById(R.id.btn_empty));
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.users_tab_swipe_refresh_layout);
        btnRefresh = (ImageButton) view.findViewById(R.id.btn_empty);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // The adapter gets this fragment as its PrivateChatInterface, so avatar taps in a row come
        // back to onAvatarClick.
        privateChatsAdapter = new PrivateChatsAdapter(getContext(), getActivity().getLayoutInflater(), this);
        lstUsers.setAdapter(privateChatsAdapter);
        lstUsers.setOnItemClickListener(this);
        lstUsers.setOnItemLongClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        btnRefresh.setOnClickListener(this);
        return view;
    }

    @Override
    public void showChats(List<PrivateChatItem> chatItems) {
        // The adapter gets the new rows before the listeners below are attached, so any update
        // those listeners deliver refers to chats already in the list.
        privateChatsAdapter.addItems(chatItems);
        // Detaches the listeners of the previous load; without this, each reload would add one
        // more listener per chat and removed chats would keep sending updates.
        for (Map.Entry<Query, ValueEventListener> listener : lastMessageListeners.entrySet()) {
            listener.getKey().removeEventListener(listener.getValue());
        }
        lastMessageListeners.clear();
        for (final PrivateChatItem privateChatItem : chatItems) {
            // Reads user-chats/<chatId>/messages ordered by key and keeps only the last one. For
            // example, with message keys a, b and c, the snapshot holds only c.
            Query lastMessage = databaseReference.child("user-chats").child(privateChatItem.getPrivateChatResponse().getChatId()).child("messages").orderByKey().limitToLast(1);
            // addValueEventListener returns the listener it was given, so the map stores
            // query-to-listener pairs that later removal needs.
            lastMessageListeners.put(lastMessage, lastMessage.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A chat without messages gives a snapshot that does not exist, and its row's
                    // preview is left as it is.
                    if (dataSnapshot.exists()) {
                        // limitToLast(1) leaves at most one child, so the first child is the
                        // newest message.
                        PrivateMessage2 message = dataSnapshot.getChildren().iterator().next().getValue(PrivateMessage2.class);
                        privateChatsAdapter.updateMessage(privateChatItem.getPrivateChatResponse().getChatId(), message);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            }));
        }
    }

    @Override
    public void showRefreshing() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void showChatRemovedAndUserBlocked(String chatPartnerName) {
        Toast.makeText(getContext(), getString(R.string.user_removed_and_blocked), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showChatRemover() {
        Toast.makeText(getContext(), getString(R.string.user_removed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showUserProfile(User user, final PrivateChatResponse privateChatResponse) {
        DialogUtils.showProfile(user, profileDialog, getContext(), new DialogUtils.ProfileDialogInterface() {
            @Override
            public void onStartClick() {
                // The profile dialog's start button opens the same chat that tapping its row
                // would.
                callback.startPrivateChat(privateChatResponse.getChatPartnerName(), privateChatResponse.getChatPartnerAvatarId(), privateChatResponse.getChatId());
            }
        });
    }

    @Override
    public void onAvatarClick(PrivateChatResponse privateChatResponse) {
        // The presenter fetches the chat partner and answers through showUserProfile.
        presenter.loadUser(privateChatResponse);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PrivateChatItem privateChatItem = (PrivateChatItem) privateChatsAdapter.getItem(position);
        callback.startPrivateChat(privateChatItem.getPrivateChatResponse().getChatPartnerName(), privateChatItem.getPrivateChatResponse().getChatPartnerAvatarId(), privateChatItem.getPrivateChatResponse().getChatId());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        PrivateChatItem item = (PrivateChatItem) privateChatsAdapter.getItem(position);
        showBlockOrDeleteDialog(item);
        // Returning true consumes the long press, so the same touch does not also reach
        // onItemClick and open the chat.
        return true;
    }

    private void showBlockOrDeleteDialog(final PrivateChatItem item) {
        // A new dialog is built on each long press; the field holds the latest one so that both
        // button handlers can dismiss it.
        removeDialog = new Dialog(getContext());
        removeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        removeDialog.setContentView(R.layout.dialog_chat_removing);
        Button btnRemoveChat = (Button) removeDialog.findViewById(R.id.btn_remove_user);
        Button btnBlockUser = (Button) removeDialog.findViewById(R.id.btn_block_user);
        btnBlockUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends partner id, chat id and name; once both the block and the delete succeed,
                // the presenter shows a toast and reloads the list.
                presenter.blockAndRemoveUser(item.getPrivateChatResponse().getChatPartnerId(), item.getPrivateChatResponse().getChatId(), item.getPrivateChatResponse().getChatPartnerName());
                removeDialog.dismiss();
            }
        });
        btnRemoveChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes only the chat; the presenter reloads the list on success.
                presenter.removeUser(item.getPrivateChatResponse().getChatId());
                removeDialog.dismiss();
            }
        });
        removeDialog.show();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh; the presenter shows the spinner and hides it on success or error.
        presenter.loadChats();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_empty:
                presenter.loadChats();
                break;
        }
    }

    /**
     * The rows' message listeners go with the view; the next showChats attaches them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops Firebase from calling back into this adapter once its view is gone.
        for (Map.Entry<Query, ValueEventListener> listener : lastMessageListeners.entrySet()) {
            listener.getKey().removeEventListener(listener.getValue());
        }
        lastMessageListeners.clear();
    }

    @Override
    public void showError() {
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }
}
