/*
 * Abstract SQLite-backed content provider that ties every row to an event: the first URI path
 * segment is written as event_oid on insert and is the first where-argument on query, update and
 * delete. Subclasses supply the table name and the oid column, and onCreate builds an open helper
 * whose file is named after the table. getWhere and getWhereArgs must stay in step, because the
 * placeholders one builds pair by position with the values the other collects. Writes notify
 * observers of the URI only when they change something.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves one table whose rows each belong to an event. A URI names the event
 * (content://authority/eventOid/scheme), and one more path segment names a single row by its oid;
 * every call sees only the rows of the URI's event.
 */
public abstract class EventBasedContentProvider extends ContentProvider {

    private static final String EVENT_OID_COLUMN = "event_oid";
    private static final String DATA_COLUMN = "data";

    /**
     * Built in onCreate and shared by every query and write; the database file is opened on first
     * use, not here.
     */
    private SQLiteOpenHelper openHelper;

    public static Uri.Builder getUri(String authority, String eventOid, String scheme) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(eventOid).appendPath(scheme);
    }

    public abstract String getOidColumn();

    public abstract String getTableName();

    @Override
    public boolean onCreate() {
        openHelper = new SQLiteOpenHelper(getContext(), getTableName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The composite key lets one oid exist under several events, while inserting the
                // same event and oid pair twice fails.
                db.execSQL("CREATE TABLE " + getTableName() + " (" + EVENT_OID_COLUMN + " TEXT NOT NULL, "
                        + getOidColumn() + " TEXT NOT NULL, " + DATA_COLUMN + " TEXT, PRIMARY KEY ("
                        + EVENT_OID_COLUMN + ", " + getOidColumn() + "))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The caller's selection is ANDed after the event and oid conditions, so it can only
        // narrow the rows, never reach another event's.
        Cursor cursor = openHelper.getReadableDatabase().query(getTableName(), projection,
                getWhere(uri, selection), getWhereArgs(uri, selectionArgs), null, null, sortOrder);
        // Lets the returned cursor learn of later notifyChange calls on this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Works on a copy so the caller's values stay untouched, and any event_oid the caller put
        // in is replaced by the URI's event.
        ContentValues row = new ContentValues(values);
        row.put(EVENT_OID_COLUMN, uri.getPathSegments().get(0));
        // SQLiteDatabase.insert returns -1 on failure, such as a repeated event and oid pair; then
        // nothing is notified and null is returned.
        if (openHelper.getWritableDatabase().insert(getTableName(), null, row) < 0) {
            return null;
        }
        notifyChange(uri);
        return uri.buildUpon().appendPath(values.getAsString(getOidColumn())).build();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsAffected = openHelper.getWritableDatabase().update(getTableName(), values,
                getWhere(uri, selection), getWhereArgs(uri, selectionArgs));
        // Observers hear only of writes that changed at least one row.
        if (rowsAffected > 0) {
            notifyChange(uri);
        }
        return rowsAffected;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int rowsAffected = openHelper.getWritableDatabase().delete(getTableName(),
                getWhere(uri, selection), getWhereArgs(uri, selectionArgs));
        if (rowsAffected > 0) {
            notifyChange(uri);
        }
        return rowsAffected;
    }

    /** The event's rows, or its one row when the URI names an oid, within the caller's selection. */
    private String getWhere(Uri uri, String selection) {
        String where = EVENT_OID_COLUMN + " = ?";
        // The segments are eventOid, scheme and an optional oid, so a third segment means one row
        // is named.
        if (uri.getPathSegments().size() > 2) {
            where += " AND " + getOidColumn() + " = ?";
        }
        // The parentheses keep an OR in the caller's selection from loosening the event condition.
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    private String[] getWhereArgs(Uri uri, String[] selectionArgs) {
        // The path is eventOid/scheme[/oid]: all but the scheme are values to match.
        List<String> args = new ArrayList<>(uri.getPathSegments());
        // Example: .../e1/s/r2 with selectionArgs {x} gives {e1, r2, x}, matching the order of the
        // placeholders in getWhere.
        args.remove(1);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private void notifyChange(Uri uri) {
        // Passing a null observer tells every observer registered for the URI.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
