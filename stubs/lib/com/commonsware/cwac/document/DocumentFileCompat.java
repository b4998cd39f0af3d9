/*
 * Wraps one URI. copyTo streams the resolver's input into the file in 8 KB chunks, closing both
 * streams.
 */
package com.commonsware.cwac.document;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for CWAC-Document (not served): a single document reached through the ContentResolver. */
public class DocumentFileCompat {

    private final Context context;
    private final Uri uri;

    private DocumentFileCompat(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static DocumentFileCompat fromSingleUri(Context context, Uri uri) {
        return new DocumentFileCompat(context, uri);
    }

    public Uri getUri() {
        return uri;
    }

    public void copyTo(File dest) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
