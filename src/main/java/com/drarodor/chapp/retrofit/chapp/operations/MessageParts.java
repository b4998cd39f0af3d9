package com.drarodor.chapp.retrofit.chapp.operations;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Part maps of the multipart message sends. A multipart body needs at least one part, so a text
 * message carries its text as a part too.
 */
class MessageParts {

    static Map<String, RequestBody> text(String text) {
        Map<String, RequestBody> parts = new HashMap<>();
        parts.put("text", RequestBody.create(MediaType.parse("text/plain"), text));
        return parts;
    }

    /**
     * The key carries the filename, as in StorageOperations.uploadAvatar.
     */
    static Map<String, RequestBody> file(File file) {
        Map<String, RequestBody> parts = new HashMap<>();
        parts.put("file\"; filename=\"" + file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file));
        return parts;
    }
}
