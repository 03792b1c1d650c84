/*
 * Owns a SQLiteOpenHelper for game.db and wraps each writable database it returns in a
 * SQLiteDatabaseHolder. On first open every name in TABLES becomes a table keyed by a text oid
 * with one text data column.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens the game's database, creating its tables on first use.
 */
public class GameDatabaseHelper {

    private static final String DATABASE_NAME = "game.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * A name added here is created only in databases made from scratch, because onCreate runs once
     * and the version stays at 1.
     */
    private static final String[] TABLES = {"achievements", "categories", "game_info", "rule_actions",
            "player_progress", "player", "player_actions"};

    private final SQLiteOpenHelper openHelper;

    public GameDatabaseHelper(Context context) {
        openHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table + " (oid TEXT PRIMARY KEY, data TEXT)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        // A new holder each call, around the database the open helper keeps open and returns
        // again.
        return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
    }
}
