package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraHandlerTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * setup takes the activity through create, start and resume, so permission requests and
     * results can go through it.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Each openCamera callback appends here, including a null when no intent is given.
     */
    private final List<Intent> intents = new ArrayList<>();
    /**
     * Gets each URI array passed to the chooser callback; a null entry means nothing was picked.
     */
    private final List<Uri[]> callbackValues = new ArrayList<>();

    /** The gallery's media provider, naming the file behind each image. */
    public static class GalleryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row with the caller's projection as its columns, so the single value is read at
            // index 0.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/storage/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void capturesAPhotoOnceThePermissionsAreGranted() throws Exception {
        // With both permissions already held, openCamera goes on without waiting for a permission
        // result.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers an activity that answers ACTION_IMAGE_CAPTURE in the default category, which
        // implicit intents need in order to resolve to it.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter captures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(camera, captures);

        // The chooser arrives through intents::add in this same call, since no permission request
        // is pending.
        CameraHandler.openCamera(activity, intents::add);

        Intent chooser = intents.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // The first initial intent is the capture intent, and its output extra names the file the
        // photo goes to.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.pelnenix.app9DTcDJDTov.image.provider", output.getAuthority());

        // The camera app writes a sideways photo into the capture file.
        File photo = application.getExternalFilesDir("Pictures").listFiles()[0];
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // 4000 wide by 1000 high; with the rotate-90 tag below, the upright photo is 1000 wide
            // by 4000 high.
            Bitmap.createBitmap(4000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // Request code 100 with RESULT_OK and no data intent means a camera result, reported as
        // the capture file's URI; true means the code was handled.
        assertTrue(CameraHandler.handleFileChooserActivityResult(activity, 100, Activity.RESULT_OK, null, callbackValues::add));
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, callbackValues.get(0));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        // The photo was turned and sampled down by four: 4000 by 1000 becomes 1000 by 4000
        // upright, then 250 by 1000.
        assertEquals(250, bounds.outWidth);
        assertEquals(1000, bounds.outHeight);

        Uri path = CameraHandler.getImage(application, Activity.RESULT_OK, null);
        // With no data intent getImage returns the capture file's plain path as the URI.
        assertEquals(photo.getPath(), path.toString());
        assertNotNull(CameraHandler.openCameraFileAsBitmap(path));
    }

    @Test
    public void withoutACameraAppTheChooserOffersOnlyTheGallery() {
        // Permissions are held, but no app answers ACTION_IMAGE_CAPTURE here.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);

        CameraHandler.openCamera(activity, intents::add);

        // So the chooser carries no capture intent, only the gallery intent.
        assertEquals(0, intents.get(0).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void deniedPermissionsShowAToastAndGiveNoIntent() {
        // Nothing is granted, so openCamera asks for both permissions and waits for the result.
        CameraHandler.openCamera(activity, intents::add);
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Answers the request with code 34 and two denials, so the delegate's default
        // onPermissionDenied shows the toast.
        activity.onRequestPermissionsResult(34, requested,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals(application.getString(R.string.permissions_needed_toast), ShadowToast.getTextOfLatestToast());
        // The callback still ran once, with null in place of an intent.
        assertEquals(Collections.singletonList(null), intents);
    }

    @Test
    public void cancelledAndGalleryResults() {
        // A cancelled result counts as handled and reports a single null to the chooser callback.
        assertTrue(CameraHandler.handleFileChooserActivityResult(activity, 100, Activity.RESULT_CANCELED, null, callbackValues::add));
        assertEquals(Collections.singletonList(null), callbackValues);

        // Registers GalleryProvider under the media authority so the data URI below is resolved
        // through it.
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        Uri image = Uri.parse("content://media/external/images/media/7");
        // A gallery pick yields the file path the provider names for image 7, not the content URI
        // itself.
        assertEquals(Uri.parse("/storage/DCIM/7.jpg"),
                CameraHandler.getImage(application, Activity.RESULT_OK, new Intent().setData(image)));
    }
}
