/*
 * Decodes image files into bitmaps scaled to fit a square of a given size, and manages files in a
 * Documents folder under the app's external files directory. decodeFile first reads only the image
 * bounds to pick a sample size, then decodes with that size and scales the result to fit exactly.
 * Every temp-file helper builds a name (a timestamp, a UUID or one the caller gives) and passes it
 * to createTempFile. clearDocumentsFolder deletes that whole folder again. Copies from a
 * DocumentFileCompat run lazily inside an Observable, and two string helpers split a filename at
 * its last dot.
 */
package com.drarodor.chapp.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.commonsware.cwac.document.DocumentFileCompat;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * Subfolder of getExternalFilesDir(null) that holds every file createTempFile makes and that
     * clearDocumentsFolder removes.
     */
    private static final String DOCUMENTS_FOLDER_NAME = "Documents";

    private FileUtils() {}

    /**
     * Two passes over the file: getScale reads the bounds, then resizeBitmap decodes the pixels. A
     * scale of -1 from a failed bounds read returns null without a second read.
     */
    public static Bitmap decodeFile(File file, int imageMaxDimension) {
        int scale = getScale(file, imageMaxDimension);
        if (scale <= 0) return null;
        return resizeBitmap(file, scale, imageMaxDimension);
    }

    /**
     * Returns 1 when both sides fit within imageMaxDimension; otherwise returns the larger of the
     * two integer ratios. For example, 4000x3000 with a maximum of 400 gives max(10, 7) = 10.
     */
    private static int getScale(File file, int imageMaxDimension) {
        // Decode image size. This tells us the dimensions without getting
        // the pixels, which is quick.
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With this flag set, decodeStream allocates no pixels and only fills outWidth and
        // outHeight.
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
            // -1 tells decodeFile that the size could not be read, because it rejects any scale <=
            // 0.
            scale = -1;
        }
        return scale;
    }

    /**
     * Decodes a subsampled bitmap, then rescales it so its longer side equals imageMaxDimension
     * while keeping the aspect ratio. Images smaller than the box are enlarged as well: 200x100
     * with a maximum of 400 becomes 400x200.
     */
    private static Bitmap resizeBitmap(File file, int scale, int imageMaxDimension) {
        try {
            Bitmap smalledBitmap;
            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // inPurgeable is only set on releases before Lollipop, where the platform still
                // honours it.
                o2.inPurgeable = true;
            }
            FileInputStream fis2 = new FileInputStream(file);
            Bitmap decodedStream = BitmapFactory.decodeStream(fis2 , null , o2);
            fis2.close();

            Matrix matrix = new Matrix();
            RectF inputRect = new RectF(0 , 0, decodedStream.getWidth(),decodedStream.getHeight());
            RectF outputRect = new RectF(0f,0f, imageMaxDimension, imageMaxDimension);
            // CENTER gives one uniform scale, so matrixValues[0] and [4] (x and y scale) are
            // equal. For example, 1000x500 with a maximum of 400 gets scale 2, decodes to 500x250,
            // and a factor of 0.8 then yields 400x200.
            matrix.setRectToRect(inputRect, outputRect, Matrix.ScaleToFit.CENTER);
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            // Width and height are truncated to int, so a result can be a pixel short of the box.
            smalledBitmap = Bitmap.createScaledBitmap(decodedStream,
                    (int) (decodedStream.getWidth() * matrixValues[0]),
                    (int) (decodedStream.getHeight() * matrixValues[4]),
                    true);
            Log.d(TAG, "resizeBitmap: w,h = " + smalledBitmap.getWidth() + "," + smalledBitmap.getHeight());

            return smalledBitmap;

        } catch (Exception e) {
            Log.e(TAG, "Can't decode file: " + file, e);
        }
        return null;
    }

    /**
     * The image, audio and video variants all give an empty, extension-less file with a random
     * UUID name in the Documents folder.
     */
    public static File createTempImageFile(Context context)  {
        return createTempFileWithUUIDName(context);
    }

    public static File createTempAudioFile(Context context) {
        return createTempFileWithUUIDName(context);
    }

    public static File createTempVideoFile(Context context) {
        return createTempFileWithUUIDName(context);
    }

    /**
     * The name is a second-resolution timestamp plus "." and the extension. Two calls in the same
     * second with the same extension get the same name, and createTempFile then returns the
     * existing file.
     */
    public static File createTempFileWithTimeStampAsName(Context context, String extension) {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String filename = timeStamp + "." + extension;
        return createTempFile(context, filename);
    }

    public static File createTempFileWithoutExtension(Context context) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String filename = timeStamp;
        return createTempFile(context, filename);
    }

    public static File createTempFileWithUUIDName(Context context) {
        String filename = UUID.randomUUID().toString();
        return createTempFile(context, filename);
    }

    /**
     * mkdir creates only the Documents level, and its result is ignored because an existing folder
     * is fine. createNewFile returns false for an existing name, but that file is still returned.
     * Only an exception yields null.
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

    /**
     * Deletes the folder itself along with its contents. A later createTempFile recreates it
     * through mkdir.
     */
    public static void clearDocumentsFolder(Context context) {
        File picturesFolder = new File (context.getExternalFilesDir(null), DOCUMENTS_FOLDER_NAME);
        deleteRecursive(picturesFolder);
    }

    /**
     * Depth-first, so each directory is emptied before its own delete, which File.delete needs for
     * directories.
     */
    private static void deleteRecursive(File element) {
        if (element.isDirectory()) {
            for (File child : element.listFiles()) {
                deleteRecursive(child);
            }
        }
        element.delete();
    }

    /**
     * When createCopy is true, the empty target file named by imageId is created right away, but
     * the copy into it waits for subscription. When it is false, nothing is copied and the URI's
     * path component is used directly as a file path.
     */
    public static Observable<File> createCopyIfNeeded(Context context, DocumentFileCompat documentFile, boolean createCopy, UUID imageId) {
        Observable<File> observable;
        if (createCopy) {
            String filename = imageId.toString();
            File fileCopy = createTempFile(context, filename);
            observable = copyToFile(documentFile, fileCopy);
        } else {
            observable = Observable.just(new File(documentFile.getUri().getPath()));
        }
        return observable;
    }

    /**
     * fromCallable runs copyTo only on subscription. It emits dest once, or delivers any exception
     * from copyTo to onError.
     */
    public static Observable<File> copyToFile(DocumentFileCompat documentFile, File dest) {
        return Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                documentFile.copyTo(dest);
                return dest;
            }
        });
    }

    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz" and "name." gives "". With no
     * dot, lastIndexOf is -1, substring(0) is the whole string, and the equal-length check turns
     * it into "".
     */
    public static String getExtension(String string) {
        String result;
        if (string == null) {
            result = "";
        } else {
            result = string.substring(string.lastIndexOf(".")+1, string.length());
            if (result.length() == string.length()) {
                result = "";
            }
        }
        return result;
    }

    /**
     * Cuts only when the last dot is past index 0, so ".hidden" stays whole (while getExtension
     * would give "hidden"), and "a.tar.gz" gives "a.tar".
     */
    public static String getFilenameWithoutExtension(String string) {
        String result;
        if (string == null) {
            result = "";
        } else {
            int lastIndexOfDot = string.lastIndexOf(".");
            result = lastIndexOfDot > 0 ?
                    string.substring(0, lastIndexOfDot) :
                    string;
        }
        return result;
    }
}
