/*
 * Reads the signed-in user's flags from the default shared preferences through the application
 * context, so ApplicationDelegate must have run onCreate first. The single instance holds no state
 * of its own; each getter reads the preferences afresh and falls back to false or null when
 * sign-in left no value.
 */
package com.pelnenix.bearing.client.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The signed-in user, as sign-in leaves it in the app's preferences.
 */
public class User {

    private static final String ADMIN_AT_APP_LEVEL = "user_admin_at_app_level";
    private static final String DISPLAY_EMAIL = "user_display_email";

    private static User instance;

    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public boolean isAdminAtAppLevel() {
        return getPreferences().getBoolean(ADMIN_AT_APP_LEVEL, false);
    }

    public String getDisplayEmail() {
        return getPreferences().getString(DISPLAY_EMAIL, null);
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
    }
}
