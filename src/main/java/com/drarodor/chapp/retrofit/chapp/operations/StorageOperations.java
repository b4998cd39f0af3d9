/*
 * Uploads a file under a multipart part map and downloads a file by name through the storage API.
 * Neither method sets schedulers, so the caller decides which threads run the request and receive
 * the result.
 */
package com.drarodor.chapp.retrofit.chapp.operations;

import com.drarodor.chapp.retrofit.chapp.services.StorageResource;

import io.reactivex.Observable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class StorageOperations {
    public Observable<ResponseBody> uploadAvatar(File file, String fileName) {
        RequestBody fileRequest = RequestBody.create(MediaType.parse("text/plain"), fileName);
        RequestBody file2RequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        RequestBody requestBody2 = RequestBody.create(MediaType.parse("image/jpg"), file);

        Map<String, RequestBody> stringRequestBodyMap = new HashMap<>();
        // The key closes the part name with a quote and appends a filename clause: fileName
        // avatar.jpg gives file"; filename="avatar.jpg, which reads name="file";
        // filename="avatar.jpg" once it is wrapped in quotes as a part name.
        stringRequestBodyMap.put("file\"; filename=\"" + fileName, file2RequestBody);
        return StorageResource.getInstance()
                .upload(stringRequestBodyMap);
    }

    public Observable<ResponseBody> downloadFile(String fileName) {
        return StorageResource.getInstance()
                .downloadFile(fileName);
    }
}
