package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelnenix.util.CCLogger;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapTransformer {

    private static final String TAG = BitmapTransformer.class.getSimpleName();

    public static Bitmap getSizedBitmap(String path) {
        return decodeSampledBitmap(path, 2048, 1536);
    }

    /**
     * Turns the JPEG at path upright by its EXIF orientation, shrinks it to fit the bounds and
     * writes it back. A path that holds no readable image is left alone.
     */
    public static void normalizeImageRotation(String path, int maxWidth, int maxHeight) {
        int degrees;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
            }
        } catch (IOException e) {
            return;
        }

        // A sideways image fits the bounds once turned, so it is sized against them swapped.
        Bitmap bitmap = degrees % 180 == 0 ? decodeSampledBitmap(path, maxWidth, maxHeight)
                : decodeSampledBitmap(path, maxHeight, maxWidth);
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            upright.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            CCLogger.error(TAG, "normalizeImageRotation", "Unable to write " + path, e);
        }
    }

    /**
     * The file behind a gallery content URI, or the URI's own path where the gallery names none.
     */
    public static String getPathForGalleryImage(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return uri.getPath();
    }

    /**
     * Decodes the image halved as often as it takes to fit within the bounds; null when it can't.
     */
    private static Bitmap decodeSampledBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > maxWidth || options.outHeight / options.inSampleSize > maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
