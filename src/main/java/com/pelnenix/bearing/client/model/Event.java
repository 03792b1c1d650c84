package com.pelnenix.bearing.client.model;

import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

public class Event {

    private static final String SELECTED_EVENT_OID = "selected_event_oid";

    /**
     * The oid of the event the user has selected, or null when none is.
     */
    public static String getSelectedEventOid() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext())
                .getString(SELECTED_EVENT_OID, null);
    }
}
