package com.pelnenix.bearing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Rows of the app's providers, as the tests write and read them: an oid and its data. */
public final class ProviderRows {

    public static ContentValues row(String oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return values;
    }

    /** Each row under uri as oid=data, by oid. */
    public static List<String> read(ContentResolver resolver, Uri uri) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, new String[]{"oid", "data"}, null, null, "oid")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "=" + cursor.getString(1));
            }
        }
        return rows;
    }
}
