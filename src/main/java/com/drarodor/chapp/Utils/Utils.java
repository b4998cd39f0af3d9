/*
 * Shared helpers for runtime permissions, mm:ss text, dp conversion, group categories, choosing
 * between location fixes and making round bitmaps. Every permission check goes through granted,
 * which needs each listed permission; if any is missing, the whole array is requested.
 * getStringFromMilis and getMilisFromMinAndSecs convert both ways, so text from one can be fed to
 * the other.
 */
package com.drarodor.chapp.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarodor.chapp.R;

import java.util.Locale;

/**
 * Permission checks, conversions and category display. A permission check returns true when
 * everything is granted; otherwise it asks through the fragment or activity, whose
 * onRequestPermissionsResult gets the answer under the check's request code.
 */
public class Utils {

    /**
     * The request codes differ from each other, so the caller's result handler can tell which
     * check asked.
     */
    public static final int REQUEST_IMAGE = 953;
    public static final int REQUEST_GPS = 544;
    public static final int REQUEST_MEDIA = 123;
    public static final int REQUEST_STORAGE = 34;
    public static final int REQUEST_READ_CONTACTS = 636;
    /**
     * 2 × 60 × 1000 = 120000 ms, the window isBetterLocation uses for "much newer" or "much
     * older".
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    private static boolean granted(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Returns false at the first missing permission; an empty array returns true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static boolean check(Fragment fragment, Context context, String[] permissions, int requestCode) {
        if (granted(context, permissions)) {
            return true;
        }
        // Requests the whole array, granted entries included. The answer arrives later, so the
        // false returned here means the caller must wait for onRequestPermissionsResult.
        fragment.requestPermissions(permissions, requestCode);
        return false;
    }

    /**
     * Camera plus read and write storage, all requested together under REQUEST_IMAGE.
     */
    private static final String[] IMAGE_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] GPS_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] MEDIA_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean checkImagePermission(Fragment fragment, Context context) {
        return check(fragment, context, IMAGE_PERMISSIONS, REQUEST_IMAGE);
    }

    public static boolean checkGpsPermission(Fragment fragment, Context context) {
        return check(fragment, context, GPS_PERMISSIONS, REQUEST_GPS);
    }

    /**
     * The Activity variant requests through ActivityCompat, so the answer goes to the activity's
     * onRequestPermissionsResult and not to a fragment's.
     */
    public static boolean checkGpsPermission(Activity activity, Context context) {
        if (granted(context, GPS_PERMISSIONS)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, GPS_PERMISSIONS, REQUEST_GPS);
        return false;
    }

    public static boolean checkPermission(Fragment fragment, Context context) {
        return check(fragment, context, MEDIA_PERMISSIONS, REQUEST_MEDIA);
    }

    public static boolean checkStoragePersmission(Fragment fragment, Context context) {
        return check(fragment, context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }

    public static boolean checkReadContactsPermission(Fragment fragment, Context context) {
        return check(fragment, context, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
    }

    /**
     * "mm:ss", for example 65000 gives "01:05"; minutes go past 59 rather than into hours.
     */
    public static String getStringFromMilis(long milis) {
        // Integer division drops the leftover milliseconds: 65999 gives 65 seconds, which shows as
        // "01:05".
        long seconds = milis / 1000;
        // Locale.US keeps ASCII digits whatever the device locale is, so getMilisFromMinAndSecs
        // can parse the text back.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The inverse of getStringFromMilis: "01:05" gives 65000.
     */
    public static long getMilisFromMinAndSecs(String minutesAndSeconds) {
        // Expects a single colon: "12:30" gives (12 × 60 + 30) × 1000 = 750000. Text without a
        // colon throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        String[] parts = minutesAndSeconds.split(":");
        return (Long.parseLong(parts[0].trim()) * 60 + Long.parseLong(parts[1].trim())) * 1000;
    }

    public static int convertDpToPixel(int dp, Context context) {
        // Multiplies by the screen density and rounds: 16 dp at density 1.5 gives 24 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getTrimmedString(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * The name of a category id, an index into R.array.create_group_categories.
     */
    public static String getCategoryName(int categoryId, Context context) {
        // An id outside the array's range throws ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.create_group_categories)[categoryId];
    }

    /**
     * Shows the category's name and its icon, tinted with the category's colour.
     */
    public static void setCategory(TextView textView, ImageView imageView, int categoryId) {
        Context context = textView.getContext();
        textView.setText(getCategoryName(categoryId, context));
        // The same categoryId indexes the colour array, so both arrays must list categories in the
        // same order. The TypedArray is recycled once the colour has been read.
        TypedArray colors = context.getResources().obtainTypedArray(R.array.category_colors);
        imageView.setImageResource(R.drawable.ic_category);
        // SRC_IN keeps the icon's shape and replaces its colour with the category's colour. An
        // entry with no value gives 0, which is fully transparent.
        imageView.setColorFilter(colors.getColor(categoryId, 0), PorterDuff.Mode.SRC_IN);
        colors.recycle();
    }

    /**
     * Whether the new fix should replace the current best one: a much newer fix wins, a much older
     * one loses; otherwise the more accurate one wins, or a newer one that is not much less
     * accurate and comes from the same provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // With no current fix, any new fix wins.
        if (currentBestLocation == null) {
            return true;
        }
        // A fix three minutes newer gives 180000 ms, which is above 120000, so it wins without
        // comparing accuracy.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        // Accuracy is a radius, so smaller is better: a new 10 m fix against an old 50 m one gives
        // −40 and wins.
        float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
        // Two null providers count as the same provider.
        boolean sameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());
        if (accuracyDelta < 0) {
            return true;
        } else if (timeDelta > 0 && accuracyDelta == 0) {
            return true;
        }
        // A fix 30 s newer and 150 m less accurate from the same provider wins; at 250 m less
        // accurate, or from another provider, it loses.
        return timeDelta > 0 && accuracyDelta <= 200 && sameProvider;
    }

    /**
     * A circular copy of the bitmap, cut to its shorter side; null for null.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // A 200×100 bitmap gives a 100×100 output. Because the shader starts at the origin, the
        // circle shows the top-left square of the source.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // ARGB_8888 has an alpha channel, so the corners outside the circle stay transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Anti-aliasing smooths the circle's edge.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
