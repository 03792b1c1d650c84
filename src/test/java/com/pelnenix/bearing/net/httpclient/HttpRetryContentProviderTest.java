/*
 * Checks that the retry provider keeps each event's rows apart. The same oid r1 is stored under
 * event1 and event2, reading one event's URI never shows the other's rows, and a row URI reads,
 * updates or deletes just that row. Update and delete pass null selections, so the URI alone
 * decides which row they touch.
 */
package com.pelnenix.bearing.net.httpclient;

import static com.pelnenix.bearing.ProviderRows.read;
import static com.pelnenix.bearing.ProviderRows.row;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void keepsEachEventsRetriesApart() {
        // getUri returns a builder, so build is needed here; below, an oid is appended to the
        // builder first.
        Uri first = HttpRetryContentProvider.getUri("event1").build();
        Uri second = HttpRetryContentProvider.getUri("event2").build();
        resolver.insert(first, row("r1", "GET /a"));
        // The returned URI is the event URI with r2 appended and serves below as the single-row
        // URI.
        Uri item = resolver.insert(first, row("r2", "GET /b"));
        // Same oid r1 as above under another event; the read on second shows it was stored.
        resolver.insert(second, row("r1", "GET /c"));

        assertEquals(List.of("r1=GET /a", "r2=GET /b"), read(resolver, first));
        assertEquals(List.of("r1=GET /c"), read(resolver, second));
        // Querying the row URI returns only that row, not the whole event.
        assertEquals(List.of("r2=GET /b"), read(resolver, item));

        ContentValues data = new ContentValues();
        data.put("data", "POST /b");
        // Only the data column is changed; the oid and event stay as they were.
        assertEquals(1, resolver.update(item, data, null, null));
        // Built by hand as getUri plus the oid, the same form that insert returns.
        assertEquals(1, resolver.delete(HttpRetryContentProvider.getUri("event1").appendPath("r1").build(), null, null));
        assertEquals(List.of("r2=POST /b"), read(resolver, first));
        // The second event's r1 survives the delete of event1's r1.
        assertEquals(List.of("r1=GET /c"), read(resolver, second));
    }
}
