/*
 * Turns an image file into a downscaled, orientation-corrected copy written to a new file in the
 * Documents folder under the app's external files directory, delivered through an Observable. On
 * subscription, the file is decoded in two passes (bounds, then subsampled pixels scaled to fit a
 * square), and its EXIF orientation tag is read. The bitmap is rotated or mirrored to match,
 * compressed into a freshly created temp file, synced to disk and emitted. Temp names combine a
 * timestamp with a random UUID, so separate calls get separate files.
 */
package com.drarodor.chapp.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

public class ImageUtils {
    private static final String TAG = "ImageUtils";
    /**
     * Longest side, in pixels, of a photo produced by rescaleIfImage.
     */
    private static final int PHOTO_MAX_DIMENSION = 400;
    /**
     * Compression quality on the 0 to 100 scale that Bitmap.compress takes.
     */
    private static final int PHOTO_QUALITY = 90;
    private static final String DOCUMENTS_FOLDER_NAME = "Documents";

    /**
     * Fixed settings for photos: JPEG, a 400-pixel maximum side and quality 90.
     */
    public static Observable<File> rescaleIfImage(Context context, File file, boolean addSuffix) {
        return createRescaledImageFile(context, file, Bitmap.CompressFormat.JPEG, PHOTO_MAX_DIMENSION, PHOTO_QUALITY, addSuffix);
    }

    public static Observable<File> createRescaledImageFile(final Context context,
                                                           final File file,
                                                           final Bitmap.CompressFormat compressFormat,
                                                           final int maxDimensionSize,
                                                           final int quality,
                                                           final boolean addSuffix) {
        // defer postpones all file work until subscription, so it runs on the subscriber's
        // scheduler, and every subscription writes a new file.
        return Observable.defer(new Callable<Observable<File>>() {
            @Override
            public Observable<File> call() {
                FileOutputStream out = null;
                Observable<File> returnFile;
                try {
                    Bitmap processedBitmap = decodeFile(file, maxDimensionSize);
                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(file.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // ORIENTATION_UNDEFINED is the fallback when the tag is absent, and
                    // rotateBitmap leaves the bitmap untouched for it.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    // Rotation happens after downscaling, so it works on the small bitmap. A null
                    // result covers a failed decode passed through, or rotateBitmap running out of
                    // memory.
                    processedBitmap = rotateBitmap(processedBitmap, orientation);
                    if (processedBitmap == null) {
                        return Observable.error(new IOException("Can't decode " + file));
                    }
                    // addSuffix only controls the ".jpg" ending of the name; the bytes written are
                    // always in compressFormat.
                    File resultFile = createTempImageFile(context, addSuffix);
                    try
                    {
                        out = new FileOutputStream(resultFile);
                        processedBitmap.compress(compressFormat, quality, out);
                    } catch (IOException e)
                    {
                        Log.e(TAG, "createRescaledImageFile: Can't create file", e);
                        return Observable.error(e);
                    }
                    finally
                    {
                        if (out != null) {
                            try {
                                // sync forces the bytes to storage before resultFile.length() is
                                // read. Errors here are only logged, and the file is still
                                // emitted.
                                out.getFD().sync();
                                out.close();
                                out.flush();
                            } catch (IOException e) {
                                Log.e(TAG, "createRescaledImageFile", e);
                            }
                        }
                    }
                    long fileLength = resultFile.length();
                    Log.d(TAG, "call: fileLength = " + fileLength);
                    returnFile = Observable.just(resultFile);
                } catch (Throwable e) {
                    throw e;
                }
                return returnFile;
            }
        });
    }

    /**
     * Same scheme as FileUtils.decodeFile: a bounds pass, then a subsampled decode. It returns
     * null when either pass fails.
     */
    private static Bitmap decodeFile(File file, int imageMaxDimension) {
        int scale = getScale(file, imageMaxDimension);
        if (scale <= 0) return null;
        return resizeBitmap(file, scale, imageMaxDimension);
    }

    /**
     * For example, a 3000x4000 image with a maximum of 400 gives max(7, 10) = 10. An image that
     * already fits gives 1, and an IOException gives -1.
     */
    private static int getScale(File file, int imageMaxDimension) {
        // Decode image size. This tells us the dimensions without getting
        // the pixels, which is quick.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        int scale = 1;
        try {

            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis , null , o);
            fis.close();

            if (o.outWidth > imageMaxDimension || o.outHeight > imageMaxDimension)
                scale = Math.max(o.outWidth / imageMaxDimension, o.outHeight / imageMaxDimension);
        } catch (IOException e) {
            Log.e(TAG, "getScale: can't calculate scale", e);
            scale = -1;
        }
        return scale;
    }

    /**
     * Decodes with inSampleSize, then maps the bitmap into a square box with a uniform scale. For
     * example, 1600x1200 with a maximum of 400 gets scale 4, decodes to 400x300, and is kept at
     * factor 1.0.
     */
    private static Bitmap resizeBitmap(File file, int scale, int imageMaxDimension) {
        try {
            Bitmap smalledBitmap;
            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Only set before Lollipop, where the platform still honours this option.
                o2.inPurgeable = true;
            }
            FileInputStream fis2 = new FileInputStream(file);
            Bitmap decodedStream = BitmapFactory.decodeStream(fis2 , null , o2);
            fis2.close();

            Matrix matrix = new Matrix();
            RectF inputRect = new RectF(0 , 0, decodedStream.getWidth(),decodedStream.getHeight());
            RectF outputRect = new RectF(0f,0f, imageMaxDimension, imageMaxDimension);
            matrix.setRectToRect(inputRect, outputRect, Matrix.ScaleToFit.CENTER);
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            smalledBitmap = Bitmap.createScaledBitmap(decodedStream,
                    (int) (decodedStream.getWidth() * matrixValues[0]),
                    (int) (decodedStream.getHeight() * matrixValues[4]),
                    true);
            Log.d(TAG, "resizeBitmap: w,h = " + smalledBitmap.getWidth() + "," + smalledBitmap.getHeight());

            return smalledBitmap;

        } catch (Exception e) {
            // Any failure, such as decoding producing no bitmap, is logged here and turns into a
            // null return.
            Log.e(TAG, "Can't decode file: " + file, e);
        }
        return null;
    }

    /**
     * The name is a second-resolution timestamp and a random id, with or without ".jpg", so two
     * calls in the same second get files of their own.
     */
    private static File createTempImageFile(Context context, boolean addSuffix)  {
        // The extension passed here carries its own dot, and "" leaves the name without one.
        return addSuffix
                ? createTempFileWithTimeStampAsName(context, ".jpg")
                : createTempFileWithTimeStampAsName(context, "");
    }

    /**
     * Builds "yyyyMMdd_HHmmss_<uuid>" and appends extension exactly as given, with no separator
     * added. The UUID keeps names apart even within one second.
     */
    public static File createTempFileWithTimeStampAsName(Context context, String extension) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String filename = timeStamp + "_" + UUID.randomUUID() + extension;
        return createTempFile(context, filename);
    }

    /**
     * Same behaviour as FileUtils.createTempFile: an existing name returns the existing file, and
     * only an exception returns null.
     */
    public static File createTempFile(Context context, String filename) {
        File file = null;
        File documentsFolder = new File (context.getExternalFilesDir(null), DOCUMENTS_FOLDER_NAME);
        documentsFolder.mkdir();
        try {
            file = new File(documentsFolder, filename);
            boolean created = file.createNewFile();
            Log.d(TAG, "createTempImageFile: createNewFile = " + created);
        } catch (Exception e) {
            Log.e(TAG, "createTempImageFile: ", e);
            file = null;
        }
        return file;
    }

    // Applies the EXIF orientation to the bitmap; unknown orientations leave it unchanged
    public static Bitmap rotateBitmap(Bitmap source, int orientation) {
        Matrix matrix = new Matrix();
        // Each case builds the transform that displays the pixels the way the EXIF tag says they
        // should be shown. A scale of -1 on x mirrors left to right.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                matrix.setScale(-1.0f, 1.0f);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                matrix.setRotate(180.0f);
                break;
            }
            // A 180-degree turn followed by a left-right mirror comes to a top-bottom mirror.
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                matrix.setRotate(180.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            }
            // Turns 90 degrees and then mirrors, swapping the image across its main diagonal.
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                matrix.setRotate(90.0f);
                break;
            }
            // Turns -90 degrees and then mirrors, swapping the image across its other diagonal.
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                matrix.setRotate(-90.0f);
                break;
            }
            // NORMAL, UNDEFINED and any other value return the same object, which is not recycled.
            default: {
                return source;
            }
        }
        try {
            // With filter set to true, the pixels are smoothed during the transform. For 90-degree
            // turns, createBitmap sizes the result to the rotated bounds, so width and height
            // swap.
            Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // The input bitmap is freed once the new one exists, so callers must use only the
            // returned bitmap afterwards.
            source.recycle();
            source = bmRotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On OutOfMemoryError, source is not recycled, and the method returns null.
            source = null;
        }

        return source;
    }
}
