/*
 * Retrofit declarations for the current user's private chats: listing, creating, deleting, marking
 * last seen and sending messages. Sending follows the same shape as the group variant, with
 * attachments as multipart parts and the chat fields as query parameters.
 */
package com.drarodor.chapp.retrofit.chapp.api;

import com.drarodor.chapp.retrofit.chapp.models.PrivateChatRequest;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PrivateChatAPI {
    @GET("api/private-chats/current-user")
    Observable<List<PrivateChatResponse>> findPrivateChatsForCurrentUser();

    /**
     * A PUT with no body; the chat id in the path is the only input.
     */
    @PUT("api/private-chats/{privateChatId}/last-seen")
    Observable<ResponseBody> updateLastSeen(@Path("privateChatId") String privateChatId);

    /**
     * Map keys name the multipart parts, while chatId, text, mediaTypeId and name go in the URL
     * query.
     */
    @Multipart
    @POST("api/private-chats/messages")
    Observable<ResponseBody> sendMessage(
            @PartMap Map<String, RequestBody> partMap,
            @Query("chatId") String chatId,
            @Query("text") String text,
            @Query("mediaTypeId") int mediaTypeId,
            @Query("name") String videoName
    );

    @POST("api/private-chats")
    Observable<PrivateChatResponse> addPrivateChat(@Body PrivateChatRequest privateChatRequest);

    /**
     * Deleting yields a parsed PrivateChatResponse rather than a raw ResponseBody.
     */
    @DELETE("api/private-chats/{privateChatId}")
    Observable<PrivateChatResponse> deletePrivateChat(@Path("privateChatId") String privateChatId);
}
