/*
 * Keeps media rows in a map keyed by sequential ids. Insert stores a copy of the values under the
 * next id and returns the given URI with that id appended, and getType reads the MIME type back
 * from the row whose id ends the URI. Query, update and delete do nothing, so tests read the rows
 * map directly.
 */
package com.dranelix.LaguSeventeenOffline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's media store, which Robolectric lacks: it keeps inserted rows in memory and tells
 * each entry's MIME type.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Package-visible so tests can count the rows and read one by its id, which starts at 1.
     */
    final Map<Long, ContentValues> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The id is the row count plus one, so the first three inserts get 1, 2 and 3. Nothing in
        // this class removes rows, so ids stay unique.
        long id = rows.size() + 1;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        // An id with no row gives null rather than a MIME type.
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
