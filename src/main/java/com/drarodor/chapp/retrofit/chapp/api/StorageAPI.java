/*
 * Uploads files as multipart parts named by the map keys and downloads a single file by its id.
 */
package com.drarodor.chapp.retrofit.chapp.api;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface StorageAPI {

    @Multipart
    @POST("api/storage")
    Observable<ResponseBody> upload(@PartMap Map<String, RequestBody> partMap);

    @Streaming
    @GET("api/storage/{fileId}")
    Observable<ResponseBody> downloadFile(@Path("fileId") String fileId);
}
