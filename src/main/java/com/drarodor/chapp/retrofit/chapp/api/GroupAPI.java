/*
 * Retrofit declarations for the group endpoints: search, membership, creation, counts, member and
 * blocked-user lists, message reporting and moderation, and multipart message sending. Each method
 * returns an RxJava Observable, and every path is relative, so it resolves against whatever base
 * URL the Retrofit instance was built with. Calls on the current-user paths take no user id
 * argument.
 */
package com.drarodor.chapp.retrofit.chapp.api;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.models.GroupCountsInfoResponse;
import com.drarodor.chapp.retrofit.chapp.models.ReportMessageRequest;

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

public interface GroupAPI {

    /**
     * Shares the api/groups path with searchGroupByCategory, differing only in the query
     * parameter; a null name drops the search parameter from the URL.
     */
    @GET("api/groups")
    Observable<List<Group>> searchGroup(@Query("search") String name);

    @POST("api/groups/{groupId}/members/{userId}")
    Observable<ResponseBody> addUserToGroup(@Path("groupId") String groupId, @Path("userId") String userId);

    @GET("api/groups/current-user")
    Observable<List<Group>> getGroups();

    @POST("api/groups")
    Observable<Group> addGroup(@Body Group group);

    @GET("api/groups/{groupId}/info")
    Observable<GroupCountsInfoResponse> getGroupCountsInfo(@Path("groupId") String groupId);

    @GET("api/groups/{groupId}/members")
    Observable<List<User>> getGroupUsers(@Path("groupId") String groupId);

    @DELETE("api/groups/{groupId}/members/current-user")
    Observable<ResponseBody> deleteCurrentUserFromGroup(@Path("groupId") String groupId);

    @POST("api/groups/{groupId}/members/current-user")
    Observable<ResponseBody> addCurrentUserToGroup(@Path("groupId") String groupId);

    /**
     * categoryId is a primitive, so the parameter is always sent, zero included.
     */
    @GET("api/groups")
    Observable<List<Group>> searchGroupByCategory(@Query("categoryId") int categoryId);

    @GET("api/groups/{groupId}")
    Observable<Group> findGroup(@Path("groupId") String groupId);

    /**
     * Reports a message in a group; the group id goes in the path and the report details in the
     * request body.
     */
    @POST("api/groups/{groupId}/messages/indecent-request")
    Observable<ResponseBody> reportMessage(
            @Path("groupId") String groupId,
            @Body ReportMessageRequest reportMessageRequest);

    @GET("api/groups/{groupId}/messages/indecent-messages")
    Observable<List<GroupMessage>> getReportsForGroup(@Path("groupId") String groupId);

    /**
     * Only the group and the reported message id are passed; no user id appears in this request.
     */
    @PUT("api/groups/{groupId}/indecent-messages/{messageId}/block-user")
    Observable<ResponseBody> blockUser(
            @Path("groupId") String groupId,
            @Path("messageId") String messageId);

    @DELETE("api/groups/{groupId}/indecent-messages/{messageId}")
    Observable<ResponseBody> deleteReportedMessage(
            @Path("groupId") String groupId,
            @Path("messageId") String messageId);

    @GET("api/groups/{groupId}/block-users")
    Observable<List<User>> getBlockedUsers(@Path("groupId") String groupId);

    @DELETE("api/groups/{groupId}/block-users/{userId}")
    Observable<ResponseBody> deleteBlockedGroupUser(
            @Path("groupId") String groupId,
            @Path("userId") String userId);

    /**
     * Only the map entries become multipart parts, each named by its key; chatId, text,
     * mediaTypeId and name travel in the query string, so the message text is URL-encoded there.
     */
    @Multipart
    @POST("api/groups/messages")
    Observable<ResponseBody> sendMessage(
            @PartMap Map<String, RequestBody> partMap,
            @Query("chatId") String chatId,
            @Query("text") String text,
            @Query("mediaTypeId") int mediaTypeId,
            @Query("name") String videoName);
}
