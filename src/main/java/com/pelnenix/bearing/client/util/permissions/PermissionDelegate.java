/*
 * Callback that PermissionManager runs once a permission request is settled: subclasses decide
 * what a grant does, while a denial by default shows a short toast on the delegate's activity
 * asking for the permissions.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.widget.Toast;

import com.pelnenix.bearing.R;

public abstract class PermissionDelegate {

    private final Activity activity;

    public PermissionDelegate(Activity activity, String[] permissions) {
        this.activity = activity;
    }

    public abstract void onPermissionGranted();

    public void onPermissionDenied() {
        Toast.makeText(activity, R.string.permissions_needed_toast, Toast.LENGTH_SHORT).show();
    }
}
