/*
 * Wraps each PrivateChatResource call so that it subscribes on the io scheduler and delivers on
 * the ui scheduler of SchedulerProvider. Chat list, add, delete and last-seen calls pass their
 * argument straight to the resource. Text and file messages go through the same resource
 * sendMessage call, with a part map built by MessageParts. A text send passes the text both as a
 * part and as an argument with GroupMessage.TEXT. A file send passes null text and the caller's
 * media type. The class keeps no state.
 */
package com.drarodor.chapp.retrofit.chapp.operations;

import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SchedulerProvider;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatRequest;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;
import com.drarodor.chapp.retrofit.chapp.services.PrivateChatResource;

import io.reactivex.Observable;

import java.io.File;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Private chats and their messages. Each call runs on io and delivers on ui. Messages are sent
 * with the sender's nickname as their name.
 */
public class PrivateChatOperations {

    public Observable<List<PrivateChatResponse>> getPrivateChats() {
        return PrivateChatResource.getInstance()
                .findPrivateChatsForCurrentUser()
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * The partner id travels in a PrivateChatRequest body, not in the path.
     */
    public Observable<PrivateChatResponse> addPrivateChat(String chatPartnerId) {
        return PrivateChatResource.getInstance()
                .addPrivateChat(new PrivateChatRequest(chatPartnerId))
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<PrivateChatResponse> deletePrivateChat(String chatId) {
        return PrivateChatResource.getInstance()
                .deletePrivateChat(chatId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    public Observable<ResponseBody> updateLastSeen(String chatId) {
        return PrivateChatResource.getInstance()
                .updateLastSeen(chatId)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * The same text fills both the "text" part and the separate text argument, so the request
     * keeps a non-empty multipart body even though the text also goes as its own field.
     */
    public Observable<ResponseBody> sendMessage(String text, String chatId, User user) {
        return PrivateChatResource.getInstance()
                .sendMessage(MessageParts.text(text), chatId, text, GroupMessage.TEXT, user.getNickname())
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }

    /**
     * mediaType is GroupMessage.AUDIO, VIDEO or IMAGE.
     */
    public Observable<ResponseBody> sendFile(File file, String chatId, User user, int mediaType) {
        // The text argument is null because the content is the file part, whose key embeds the
        // file name. mediaType is passed on unchecked, so any int reaches the backend.
        return PrivateChatResource.getInstance()
                .sendMessage(MessageParts.file(file), chatId, null, mediaType, user.getNickname())
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui());
    }
}
