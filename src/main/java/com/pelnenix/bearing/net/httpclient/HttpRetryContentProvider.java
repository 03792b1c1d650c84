/*
 * Supplies the http_retry table and its oid key column to the event-based provider base class, and
 * builds its URIs from this provider's authority and scheme.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {

    private static final String AUTHORITY = "com.pelnenix.app9DTcDJDTov.httpretry.provider";
    private static final String TABLE_NAME = "http_retry";
    private static final String OID_COLUMN = "oid";
    private static final String SCHEME = "httpRetry";

    /**
     * Passes the event oid, authority and scheme to the base class builder and returns the builder
     * so callers can extend it.
     */
    public static Uri.Builder getUri(@NonNull String eventOid) {
        return EventBasedContentProvider.getUri(AUTHORITY, eventOid, SCHEME);
    }

    @Override
    public String getOidColumn() {
        return OID_COLUMN;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
