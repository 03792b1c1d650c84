/*
 * Builds intents that let the user either pick a local image or take a new photo into a temporary
 * file, then turns the finished activity's result back into a Uri. The static cameraFilePath links
 * the two halves: createImageFile records the photo file when the camera intent is built, and
 * handleActivityResult falls back to it when the result carries no data URI. A gallery pick clears
 * it, so the chooser intent must be built before its result is handled for a capture to be found.
 */
package com.pelnenix.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraHandler {

    /**
     * Absolute path of the most recently created photo file; set to null once a gallery pick is
     * handled.
     */
    private static String cameraFilePath;

    /**
     * Name example: "JPEG_" plus a yyyyMMdd_HHmmss stamp plus "_", to which createTempFile adds a
     * random part and ".jpg". It returns null when the pictures directory is missing and mkdir
     * fails; a null directory makes createTempFile use the default temporary directory.
     */
    protected static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = ApplicationDelegate.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if(null != storageDir && !storageDir.exists()){
            if(!storageDir.mkdir()){
                return null;
            }
        }

        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Remember the path so the camera result can be located later
        cameraFilePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    public interface CameraIntentListener {
        void onIntentResolved(@Nullable Intent intent);
    }

    /**
     * Returns without calling the listener when the activity can't manage permissions. Otherwise
     * the listener gets the chooser intent once camera and storage access are granted, or null on
     * denial.
     */
    public static void openCamera(@Nullable Activity activity, @NonNull final CameraIntentListener intentListener) {
        final int REQUEST_CODE = 34;
        if(!(activity instanceof ManagedPermissionActivity)){
            return;
        }
        final String[] permissionsNeeded = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        ((ManagedPermissionActivity) activity).getPermissionManager().requestPermissions(REQUEST_CODE, permissionsNeeded,
                new PermissionDelegate(activity, permissionsNeeded) {

                    @Override
                    public void onPermissionGranted() {
                        Intent intent = createFileChooserIntent(ApplicationDelegate.getContext());
                        intentListener.onIntentResolved(intent);
                    }

                    @Override
                    public void onPermissionDenied() {
                        super.onPermissionDenied();
                        intentListener.onIntentResolved(null);
                    }
                }, null);
    }

    /**
     * Yields null for a null context, when no app handles image capture, or when the photo file
     * can't be made; otherwise the intent writes into that file through a FileProvider URI.
     */
    protected static Intent createTakePictureIntent(Context context) {
        if (context == null) {
            return null;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        File tempFile;
        try {
            tempFile = createImageFile();
        } catch (IOException ex) {
            CCLogger.error("CameraHandler", "createTakePictureIntent", "Error creating picture file", ex);
            return null;
        }

        if (tempFile != null) {
            Uri tempFileUri = FileProvider.getUriForFile(context,
                    "com.pelnenix.app9DTcDJDTov.image.provider",
                    tempFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
            // Putting the URI in ClipData as well lets the read and write grant flags apply to it
            // for the receiving camera app.
            takePictureIntent.setClipData(ClipData.newRawUri("", tempFileUri));
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return takePictureIntent;
        } else {
            CCLogger.error("CameraHandler", "createTakePictureIntent", "Unable to open camera intent because temp file not created", new Exception());
        }

        return null;
    }

    /**
     * The local image picker is the chooser's main target, and the camera intent is added as an
     * extra initial choice when one exists; an empty array keeps the chooser valid without a
     * camera.
     */
    public static Intent createFileChooserIntent(Context context) {
            Intent takePictureIntent = createTakePictureIntent(context);
            return Intent.createChooser(createOpenableIntent(), context.getString(R.string.universal_choose_photo))
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[0]);
    }

    private static Intent createOpenableIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT)
            .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            .setType("image/*");
    }

    /**
     * Reads the bitmap from the URI's path, so it expects a file-path URI such as getImage
     * returns; a null URI gives null.
     */
    public static Bitmap openCameraFileAsBitmap(Uri uri) {
        return uri != null ? BitmapTransformer.getSizedBitmap(uri.getPath()) : null;
    }

    private static Uri handleActivityResult(@NonNull Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        Uri result = data == null ? null : data.getData();
        boolean isCameraResult = result == null  && cameraFilePath != null;

        if (isCameraResult) {
            result = Uri.parse(cameraFilePath);
            File cameraFile = new File(cameraFilePath);
            if (cameraFile.exists()) {
                result = Uri.fromFile(cameraFile);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                context.sendBroadcast(mediaScanIntent);
            }
            return result;
        }

        cameraFilePath = null;
        return result;
    }

    /**
     * Returns true when the result was handled and false only for an OK result with no callback; a
     * cancelled result still answers the callback with null. Only request code 100 is processed,
     * and any other code answers with null.
     */
    public static boolean handleFileChooserActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent intent, ValueCallback<Uri[]> filePathCallback) {
        if (resultCode != Activity.RESULT_OK) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            return true;
        } else if (filePathCallback == null){
            return false;
        }

        Uri result = null;
        if (requestCode == 100) {
            result = handleActivityResult(activity, resultCode, intent);
            if (null != result) {
                // The rotation normalizer receives the file path before the URI is delivered.
                BitmapTransformer.normalizeImageRotation(result.getPath(), 2048, 1536);
            }
        }
        filePathCallback.onReceiveValue(result != null ? new Uri[]{result} : null);
        return true;
    }

    /**
     * A data URI is treated as a gallery pick and resolved to a file system path; otherwise the
     * camera branch runs and any file scheme is stripped.
     */
    public static Uri getImage(@NonNull Context context, int resultCode, Intent intent) {
        boolean isGalleryResult = intent != null && intent.getData() != null;

        Uri result;
        if (isGalleryResult) {
            cameraFilePath = null;
            result = Uri.parse(BitmapTransformer.getPathForGalleryImage(context, intent.getData()));
        } else {
            result = stripFileProtocol(handleActivityResult(context, resultCode, intent));
        }

        return result;
    }

    protected static Uri stripFileProtocol(Uri photoUri){
        if(null==photoUri || !("file".equals(photoUri.getScheme()))){
            return photoUri;
        }
        return new Uri.Builder().path(photoUri.toString().replace("file://","")).build();
    }
}
