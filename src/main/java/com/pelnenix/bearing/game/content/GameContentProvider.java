/*
 * Exposes the game tables of a local SQLite database through an Android content provider, mapping
 * each URI path to a table name and forwarding query, insert, update, delete and bulk insert to
 * the database. Every operation first resolves the table with getTableName, then takes the
 * writable database from the static helper created in onCreate. It uses the instrumented call when
 * the holder is a real SQLiteDatabase, and the holder's own method otherwise. Successful writes
 * notify observers of the request URI, and query registers its cursor on that URI so those
 * observers see the changes.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

@Instrumented
public class GameContentProvider extends ContentProvider {

    private static final String TAG = GameContentProvider.class.getSimpleName();
    private static final String AUTHORITY = "com.pelnenix.app9DTcDJDTov.game.provider";
    private static final String UPDATE_PATH = "update/";

    /**
     * Created in onCreate and shared by all instances; every operation dereferences it, so
     * onCreate must have run first.
     */
    private static GameDatabaseHelper database;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes in the 100s match a table's collection path, the 200s add a numeric id segment and the
     * 300s match the update path; getTableName folds each family onto one table.
     */
    private static final int ACHIEVEMENTS_CODE = 100;
    private static final int ACHIEVEMENTS_OID_CODE = 200;
    private static final int CATEGORIES_CODE = 101;
    private static final int CATEGORIES_OID_CODE = 201;
    private static final int GAME_INFO_CODE = 102;
    private static final int GAME_INFO_OID_CODE = 202;
    private static final int RULE_ACTIONS_CODE = 103;
    private static final int RULE_ACTIONS_OID_CODE = 203;
    private static final int PLAYER_PROGRESS_CODE = 104;
    private static final int PLAYER_PROGRESS_OID_CODE = 204;
    private static final int PLAYER_PROGRESS_UPDATE_CODE = 304;
    private static final int PLAYER_CODE = 105;
    private static final int PLAYER_OID_CODE = 205;
    private static final int PLAYER_UPDATE_CODE = 305;
    private static final int PLAYER_ACTIONS_CODE = 106;
    private static final int PLAYER_ACTIONS_OID_CODE = 206;

    /**
     * Example: "achievements" gives "game/achievements/", which getUri prefixes with the content
     * scheme and the authority.
     */
    private static String getBasePath(String endpoint) {
        return "game/" + endpoint + "/";
    }

    /**
     * The "#" wildcard makes UriMatcher accept a numeric last segment, as in game/player/42.
     */
    private static String getItemBasePath(String endpoint) {
        return getBasePath(endpoint) + "#";
    }

    /**
     * Example: "player" gives "game/update/player/", a separate path that still resolves to the
     * player table but is the one getType recognises.
     */
    private static String getUpdateBasePath(String endpoint) {
        return "game/" + UPDATE_PATH + endpoint + "/";
    }

    static {
        uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), ACHIEVEMENTS_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), ACHIEVEMENTS_OID_CODE);
        uriMatcher.addURI(AUTHORITY, getBasePath("categories"), CATEGORIES_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), CATEGORIES_OID_CODE);
        uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAME_INFO_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), GAME_INFO_OID_CODE);
        uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), RULE_ACTIONS_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), RULE_ACTIONS_OID_CODE);
        uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), PLAYER_PROGRESS_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), PLAYER_PROGRESS_OID_CODE);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player_progress"), PLAYER_PROGRESS_UPDATE_CODE);
        uriMatcher.addURI(AUTHORITY, getBasePath("player"), PLAYER_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), PLAYER_OID_CODE);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player"), PLAYER_UPDATE_CODE);
        uriMatcher.addURI(AUTHORITY, getBasePath("player_actions"), PLAYER_ACTIONS_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_actions"), PLAYER_ACTIONS_OID_CODE);
    }

    /**
     * Table names and endpoint names are identical, so insert can build its result URI by passing
     * the table name to this method.
     */
    public static Uri getUri(String endpoint) {
        return Uri.parse("content://" + AUTHORITY + "/" + getBasePath(endpoint));
    }

    public static Uri getUpdateUri(String endpoint) {
        return Uri.parse("content://" + AUTHORITY + "/" + getUpdateBasePath(endpoint));
    }

    @Override
    public boolean onCreate() {
        database = new GameDatabaseHelper(getContext());
        return true;
    }

    /**
     * Grouping and having are passed as null. The id segment of an item URI only selects the
     * table, so row filtering comes from selection and selectionArgs alone.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        final Cursor cursor;

        // Each operation repeats this branch: a holder that is really an SQLiteDatabase goes
        // through the instrumentation wrapper, and any other holder runs the call itself.
        if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
            cursor = sqLiteDatabaseHolder.query(tableName, projection, selection,
                        selectionArgs, null, null, sortOrder);
        } else {
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, projection, selection,
                        selectionArgs, null, null, sortOrder);
        }

        // Registering the request URI means a later notifyChange on that URI tells the cursor's
        // observers to reload; this is skipped when the provider has no context.
        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                cursor.setNotificationUri(contentResolver, uri);
            }
        }

        return cursor;
    }

    /**
     * Only the two update paths get a type; every other URI, including collection and item paths,
     * returns null rather than a MIME type.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case PLAYER_UPDATE_CODE: {
                return "playerUpdateType";
            }
            case PLAYER_PROGRESS_UPDATE_CODE: {
                return "playerProgressUpdateType";
            }

            default: {
                return null;
            }
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        long id;
        if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
            id = sqLiteDatabaseHolder.insert(tableName, null, contentValues);
        } else {
            id = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, null, contentValues);
        }

        Uri resultUri = Uri.EMPTY;

        if (id >= 0) {
            resultUri = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }

        return resultUri;
    }

    /**
     * Any exception from the delete itself is logged and becomes a result of 0, which also
     * suppresses the notification; an unknown URI still throws from getTableName before the try.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        int rowsAffected = 0;

        try {
            if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                rowsAffected = sqLiteDatabaseHolder.delete(tableName, selection, selectionArgs);
            } else {
                rowsAffected =  SQLiteInstrumentation.delete((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName,
                        selection, selectionArgs);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
        }
        if (rowsAffected > 0) {
            notifyChange(uri);
        }

        return rowsAffected;
    }

    /**
     * Unlike delete, failures here propagate to the caller; observers are notified only when at
     * least one row changed.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        int rowsAffected;

        if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
            rowsAffected = sqLiteDatabaseHolder.update(tableName, values, selection, selectionArgs);
        } else {
            rowsAffected = SQLiteInstrumentation.update((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName,
                                                        values, selection, selectionArgs);
        }

        if (rowsAffected > 0) {
            notifyChange(uri);
        }
        return rowsAffected;
    }

    /**
     * All rows go into one transaction. insertOrThrow raises on a failed row, so the exception
     * skips setTransactionSuccessful and endTransaction in the finally block rolls back the whole
     * batch.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] contentValues) {
        int rowsAffected = 0;
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();

        sqLiteDatabaseHolder.beginTransaction();
        try {

            for (ContentValues cv : contentValues) {
                long result;
                if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                    result = sqLiteDatabaseHolder.insertOrThrow(tableName, null, cv);
                } else {
                    result = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, null, cv);
                }
                // A negative result stops the loop, and rows counted before it stay in the
                // transaction.
                if (result < 0) {
                    break;
                } else {
                    rowsAffected++;
                }
            }

            // rowsAffected starts at 0 and only increases, so this holds whenever the loop
            // finishes: the transaction commits and observers are notified even for an empty
            // array.
            if (rowsAffected >= 0) {
                sqLiteDatabaseHolder.setTransactionSuccessful();
                notifyChange(uri);
            }
        } finally {
            sqLiteDatabaseHolder.endTransaction();
        }

        return rowsAffected;
    }

    /**
     * Update, collection and item codes of one family resolve to the same table. A URI outside the
     * registered patterns throws IllegalArgumentException before the calling operation touches the
     * database.
     */
    private String getTableName(Uri uri) {

        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENTS_CODE:
            case ACHIEVEMENTS_OID_CODE: {
                return "achievements";
            }
            case CATEGORIES_CODE:
            case CATEGORIES_OID_CODE: {
                return "categories";
            }
            case GAME_INFO_CODE:
            case GAME_INFO_OID_CODE: {
                return "game_info";
            }
            case RULE_ACTIONS_CODE:
            case RULE_ACTIONS_OID_CODE: {
                return "rule_actions";
            }
            case PLAYER_PROGRESS_UPDATE_CODE:
            case PLAYER_PROGRESS_CODE:
            case PLAYER_PROGRESS_OID_CODE: {
                return "player_progress";
            }
            case PLAYER_UPDATE_CODE:
            case PLAYER_CODE:
            case PLAYER_OID_CODE: {
                return "player";
            }
            case PLAYER_ACTIONS_CODE:
            case PLAYER_ACTIONS_OID_CODE: {
                return "player_actions";
            }
            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
    }

    /**
     * Returns null when the provider is not attached to a context, letting query and notifyChange
     * skip their resolver work instead of failing.
     */
    @Nullable
    private ContentResolver getContentResolver() {
        if (getContext() == null) {
            return null;
        }
        return getContext().getContentResolver();
    }

    private void notifyChange(@NonNull Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            // A ConcurrentModificationException raised while notifying is swallowed, so the
            // finished write still returns its result.
            try {
                contentResolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException ignored) {
            }
        }
    }
}
