package com.drarodor.chapp.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;

/**
 * Intents for the camera, the gallery and the video recorder. Files of FileUtils.createTempFile
 * (Documents in the external files dir) reach other apps through the app's FileProvider.
 */
public class IntentHelper {

    private static final String FILE_PROVIDER_AUTHORITY = "com.drarodor.chapp.fileprovider";

    /**
     * The FileProvider's URI of a file in Documents, as res/xml/file_paths names that folder.
     */
    private static Uri contentUri(File file) {
        return Uri.parse("content://" + FILE_PROVIDER_AUTHORITY + "/documents/" + Uri.encode(file.getName()));
    }

    public static Intent cameraIntent(Context context, File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri(file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent videoIntent(File file) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri(file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent galleryIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * Starts the intent only when some app can handle it, so a device without a camera or gallery
     * does not crash.
     */
    public static void safeStartActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        if (intent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }
}
