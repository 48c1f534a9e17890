/*
 * Stores each inserted ContentValues copy in an in-memory list and hands back its list position,
 * counted from 1, as the row id on the insert URI. update and openFile read that id back out of
 * the URI: update merges values into the same row, and openFile maps the id to a file in the cache
 * directory. Query, delete and getType do nothing.
 */
package fm.jiecao.jcvideoplayer_lib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the device's media provider: rows kept in memory, each row's bytes in a
 * file of its own.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Package-private so tests can inspect rows; row id n lives at index n - 1.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        // The id is the list size after adding, so the first insert yields id 1 and the third
        // yields 3.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Id 1 maps to index 0; an id never inserted throws IndexOutOfBoundsException, and the
        // count is always 1.
        rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file name depends only on the id, so any URI ending in /1 reaches media-row-1
        // whether or not a row exists.
        File file = new File(getContext().getCacheDir(), "media-row-" + ContentUris.parseId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
