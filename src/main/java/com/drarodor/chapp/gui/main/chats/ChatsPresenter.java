/*
 * Loads the user's private chats and carries out chat deletion, blocking and profile lookup for a
 * ChatsView, reporting each result back through the view's show methods. loadChats wraps each
 * PrivateChatResponse in a PrivateChatItem with no last message and hands the list to the view,
 * which fills in the previews itself. Deleting or blocking calls loadChats again on success, so
 * the list reflects the change. The constructor registers itself with the view, so the fragment
 * must exist before the presenter is made.
 */
package com.drarodor.chapp.gui.main.chats;

import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatItem;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;
import com.drarodor.chapp.retrofit.chapp.operations.BlockedUserOperations;
import com.drarodor.chapp.retrofit.chapp.operations.PrivateChatOperations;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

public class ChatsPresenter implements MainContracts.ChatsPresenter {
    /**
     * Holds the subscriptions that loadChats makes; the other requests are not added here.
     */
    CompositeDisposable disposables = new CompositeDisposable();
    private final MainContracts.ChatsView view;
    private PrivateChatOperations privateChatOperations;
    private BlockedUserOperations blockedUserOperations;
    private ProfileOperations profileOperations;

    public ChatsPresenter(ChatsFragment chatsFragment) {
        this.view = chatsFragment;
        privateChatOperations = new PrivateChatOperations();
        blockedUserOperations = new BlockedUserOperations();
        profileOperations = new ProfileOperations();
        // Gives the fragment its presenter, which its click and refresh handlers call.
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        loadChats();
    }

    @Override
    public void loadChats() {
        // The spinner is hidden again in both onNext and onError.
        view.showRefreshing();
        disposables.add(privateChatOperations.getPrivateChats().subscribeWith(new DisposableObserver<List<PrivateChatResponse>>() {
            @Override
            public void onNext(List<PrivateChatResponse> privateChatResponses) {
                List<PrivateChatItem> chatItems = new ArrayList<>();
                for (PrivateChatResponse privateChatResponse : privateChatResponses) {
                    // The last message starts as null; the view's Firebase listeners fill it in
                    // later.
                    chatItems.add(new PrivateChatItem(privateChatResponse, null));
                }
                view.showChats(chatItems);
                view.hideRefreshing();
            }

            @Override
            public void onError(Throwable e) {
                view.hideRefreshing();
                view.showError();
            }

            @Override
            public void onComplete() {

            }
        }));
    }

    @Override
    public void blockAndRemoveUser(final String chatPartnerId, String chatId, final String chatPartnerName) {
        // zip emits only when both the block request and the chat deletion have emitted, so onNext
        // runs only after both succeed. The BiFunction's value just signals that pairing. The
        // blocking user's own id comes from the User stored under "USER" in shared preferences.
        Observable.zip(blockedUserOperations.addBlockedUser(chatPartnerId, SharedPrefUtil.getObject("USER", User.class, view.getContext()).getId()), privateChatOperations.deletePrivateChat(chatId), new BiFunction<ResponseBody, PrivateChatResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull ResponseBody responseBody, @NonNull PrivateChatResponse privateChatResponse) throws Exception {
                return true;
            }
        }).subscribeWith(new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                view.showChatRemovedAndUserBlocked(chatPartnerName);
                // Reloads so that the deleted chat drops out of the list.
                loadChats();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void removeUser(String chatId) {
        privateChatOperations.deletePrivateChat(chatId).subscribeWith(new DisposableObserver<PrivateChatResponse>() {
            @Override
            public void onNext(PrivateChatResponse privateChatResponse) {
                view.showChatRemover();
                // Reloads so that the deleted chat drops out of the list.
                loadChats();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void loadUser(final PrivateChatResponse privateChatResponse) {
        // The partner is fetched by id, and the original response is passed on so that the profile
        // dialog's start button can open this chat.
        profileOperations.getUserById(privateChatResponse.getChatPartnerId()).subscribeWith(new DisposableObserver<User>() {
            @Override
            public void onNext(User user) {
                view.showUserProfile(user, privateChatResponse);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void unsubscribe() {

    }
}
