/*
 * Activity that owns one PermissionManager and hands it every permission result, so requests made
 * through getPermissionManager reach their stored delegates.
 */
package com.pelnenix.bearing.client;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;

public class MainActivity extends FragmentActivity implements ManagedPermissionActivity {

    private final PermissionManager permissionManager = new PermissionManager(this);

    @Override
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after the framework's own handling; the manager ignores any request code it holds
        // no delegate for.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
