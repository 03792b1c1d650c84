/*
 * Implemented by activities, such as MainActivity, that expose their PermissionManager to other
 * code.
 */
package com.pelnenix.bearing.client.util.permissions;

public interface ManagedPermissionActivity {
    PermissionManager getPermissionManager();
}
