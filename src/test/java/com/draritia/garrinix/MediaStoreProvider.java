/*
 * A ContentProvider, registered under MediaStore.AUTHORITY, that keeps media rows in one in-memory
 * SQLite table, "files". Every collection URI is served by that single table. insert creates an
 * empty file when no DATA path is given; query, update and delete all filter through where(),
 * which picks one row for an item URI and the non-pending rows for a collection. delete removes
 * each matching row's file before the row, and openFile opens the file at a row's DATA path.
 * start() must run before app code reaches the media store.
 */
package com.draritia.garrinix;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stands in for the device's media store (the system's MediaProvider, which Robolectric does not
 * have): rows of the video and file collections in a database, each with its file under the
 * external storage at RELATIVE_PATH/DISPLAY_NAME (or the DATA path given), opened and deleted with
 * the row.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * The helper is given a null name, so the database lives in memory and disappears with this
     * provider.
     */
    private SQLiteDatabase db;

    /** The device's media store, under its authority. */
    public static void start() {
        // Creating the provider with the authority registers it, so resolver calls to the media
        // store reach this class.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // Version 1 of an in-memory database, so onUpgrade has nothing to do.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                        + " relative_path TEXT, title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER,"
                        + " date_added INTEGER, datetaken INTEGER, is_pending INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /**
     * An item is its row; a collection's operations leave the pending rows out, as the media store
     * does by default (QUERY_ARG_MATCH_PENDING).
     */
    private static String where(Uri uri, String selection) {
        // For example, a URI ending in /7 gives "_id = 7", and a collection URI gives "is_pending
        // = 0".
        String rows = isItem(uri) ? "_id = " + ContentUris.parseId(uri) : "is_pending = 0";
        // The caller's selection is put in parentheses, so an OR inside it cannot widen the row
        // filter.
        return selection == null ? rows : rows + " AND (" + selection + ")";
    }

    private static boolean isItem(Uri uri) {
        // A URI is an item when its last segment is all digits.
        return uri.getLastPathSegment().matches("\\d+");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy, so the caller's values are not changed.
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            // For example, RELATIVE_PATH "Movies/x" and DISPLAY_NAME "a.mp4" give external
            // storage/Movies/x/a.mp4.
            File file = new File(Environment.getExternalStorageDirectory(),
                    row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                // When the file cannot be made, insert returns null as its failure.
                return null;
            }
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
        }
        // The new row id becomes the item URI's last segment.
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The paths are read with the same filter before the rows go, since afterwards they could
        // not be found.
        try (Cursor rows = query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null)) {
            while (rows.moveToNext()) {
                new File(rows.getString(0)).delete();
            }
        }
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An item URI opens that row even when it is pending; a collection URI opens its first
        // non-pending row.
        try (Cursor row = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // parseMode turns the resolver's mode string, such as "r" or "rw", into open flags.
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
