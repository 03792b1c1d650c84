/*
 * Exercises the game content provider through a ContentResolver, as any client would. The first
 * test takes rows through insert, read, update and delete and bulk-inserts achievements while an
 * observer records change notifications. The second checks that a URI naming no known table is
 * refused, that a bulk insert holding a duplicate oid leaves no rows at all, and which MIME types
 * getType reports.
 */
package com.pelnenix.bearing.game.content;

import static com.pelnenix.bearing.ProviderRows.read;
import static com.pelnenix.bearing.ProviderRows.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void insertsReadsUpdatesAndDeletesGameData() {
        Uri players = GameContentProvider.getUri("player");
        List<Uri> changes = new ArrayList<>();
        // With notifyForDescendants set to true, changes on row URIs under players are recorded as
        // well.
        resolver.registerContentObserver(players, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });

        resolver.insert(players, row("p1", "first"));
        // Kept because the returned URI names the new row and is used below to delete p2.
        Uri second = resolver.insert(players, row("p2", "second"));
        assertEquals(List.of("p1=first", "p2=second"), read(resolver, players));
        // Only checks that the table URI was among the notifications, not how many arrived.
        assertTrue(changes.contains(players));

        // The update goes through the update URI and its selection picks p1, so exactly one row
        // changes.
        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player"), row("p1", "updated"),
                "oid = ?", new String[]{"p1"}));
        // Deletes through the URI that insert returned, with a selection naming p2; one row goes.
        assertEquals(1, resolver.delete(second, "oid = ?", new String[]{"p2"}));
        assertEquals(List.of("p1=updated"), read(resolver, players));

        Uri achievements = GameContentProvider.getUri("achievements");
        // bulkInsert returns the number of rows written, three here.
        assertEquals(3, resolver.bulkInsert(achievements,
                new ContentValues[]{row("a1", "x"), row("a2", "y"), row("a3", "z")}));
        assertEquals(List.of("a1=x", "a2=y", "a3=z"), read(resolver, achievements));
    }

    @Test
    public void refusesUnknownUrisAndRollsBackAFailedBatch() {
        // A path naming no known table throws IllegalArgumentException instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(
                Uri.parse("content://com.pelnenix.app9DTcDJDTov.game.provider/game/unknown/"), row("u", "u")));

        Uri categories = GameContentProvider.getUri("categories");
        // The third row repeats c1, so the batch throws a constraint error.
        assertThrows(SQLiteConstraintException.class, () -> resolver.bulkInsert(categories,
                new ContentValues[]{row("c1", "x"), row("c2", "y"), row("c1", "again")}));
        // The table is empty, so c1 and c2 were rolled back as well: the batch is all or nothing.
        assertEquals(List.of(), read(resolver, categories));

        // Only the update URIs of player and player_progress report a type; a plain table URI
        // gives null.
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertNull(resolver.getType(categories));
    }
}
