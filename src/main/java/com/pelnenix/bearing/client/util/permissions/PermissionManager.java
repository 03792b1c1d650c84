/*
 * Requests runtime permissions for an activity or one of its fragments and stores each delegate
 * under its request code until the activity forwards the result here. When every permission is
 * already held the delegate runs at once and nothing is stored or requested. A delegate is removed
 * when its result arrives, so each code is answered once, and a new request under a pending code
 * replaces the earlier delegate.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Asks for permissions on behalf of its activity and keeps each delegate under its request code
 * until the activity hands on the result.
 */
public class PermissionManager {

    private final Activity activity;
    private final SparseArray<PermissionDelegate> delegates = new SparseArray<>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public void requestPermissions(int requestCode, String[] permissions, PermissionDelegate delegate, @Nullable Fragment fragment) {
        // An empty permissions array leaves this true, so the delegate is told it was granted at
        // once.
        boolean allGranted = true;
        for (String permission : permissions) {
            allGranted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            delegate.onPermissionGranted();
            return;
        }

        // Stored only for requests that actually go to the system, since those are the only ones a
        // result will come back for.
        delegates.put(requestCode, delegate);
        if (fragment != null) {
            fragment.requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionDelegate delegate = delegates.get(requestCode);
        if (delegate == null) {
            return;
        }
        // Removed before the callback runs, so a delegate that asks again under the same code is
        // not wiped afterwards.
        delegates.remove(requestCode);

        // An empty grantResults, which Android sends when a request is interrupted, counts as
        // denied.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            delegate.onPermissionGranted();
        } else {
            delegate.onPermissionDenied();
        }
    }
}
