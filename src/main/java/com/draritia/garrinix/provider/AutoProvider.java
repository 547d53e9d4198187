/*
 * Content provider over three SQLite tables, video4, location4 and image5, under the authority
 * com.draritia.garrinix.provider. Each incoming Uri is matched to a code, and buildSelection turns
 * that code into a table plus an optional _id or video_id filter that query, update and delete
 * extend with the caller's own selection. Insert accepts only the table Uris, and every successful
 * write notifies the content resolver so registered cursors reload. applyBatch runs a list of
 * operations inside one database transaction, and onCreate must have built the database helper
 * before any of these calls.
 */
package com.draritia.garrinix.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.draritia.android.log.LogByCodeLab;
import com.draritia.android.provider.SelectionBuilder;
import com.draritia.garrinix.AutoContract;
import com.draritia.garrinix.AutoDatabaseHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;

public class AutoProvider extends ContentProvider {
    static final String logTag = AutoProvider.class.getSimpleName();
    /**
     * Built in onCreate; each operation asks it for the writable database, reads included.
     */
    private AutoDatabaseHelper dbHelper;

    /**
     * The hundreds digit picks the table and the last digit the scope: 0 the whole table, 1 one
     * row by _id, 2 rows by video_id.
     */
    private static final int VIDEO = 100;
    private static final int VIDEO_ID = 101;
    private static final int LOCATION = 200;
    private static final int LOCATION_ID = 201;
    private static final int LOCATION_VIDEO_ID = 202;
    private static final int IMAGE = 300;
    private static final int IMAGE_ID = 301;
    private static final int IMAGE_VIDEO_ID = 302;

    private static final UriMatcher uriMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI("com.draritia.garrinix.provider", "video4", VIDEO);
        matcher.addURI("com.draritia.garrinix.provider", "video4/*", VIDEO_ID);

        matcher.addURI("com.draritia.garrinix.provider", "location4", LOCATION);
        // Each video_id form is added before the wildcard form on the same prefix so the literal
        // segment video_id is tried first; the same order holds for image5.
        matcher.addURI("com.draritia.garrinix.provider", "location4/video_id/*", LOCATION_VIDEO_ID);
        matcher.addURI("com.draritia.garrinix.provider", "location4/*", LOCATION_ID);

        matcher.addURI("com.draritia.garrinix.provider", "image5", IMAGE);
        matcher.addURI("com.draritia.garrinix.provider", "image5/video_id/*", IMAGE_VIDEO_ID);
        matcher.addURI("com.draritia.garrinix.provider", "image5/*", IMAGE_ID);

        return matcher;
    }
    /**
     * Build a simple {@link SelectionBuilder} to match the requested
     * {@link Uri}. This is usually enough to support {@link #insert},
     * {@link #update}, and {@link #delete} operations.
     * Returns null when the match code is unknown.
     */
    private SelectionBuilder buildSelection(Uri uri, int match) {
        SelectionBuilder builder = new SelectionBuilder();

        // For a Uri such as image5/video_id/42 the code is IMAGE_VIDEO_ID and the builder targets
        // image5 with video_id=? bound to the id the contract helper reads from the Uri.
        switch (match) {
            case VIDEO_ID: {
                String videoId = AutoContract.VideoContract.getVideoId(uri);
                return builder.table("video4")
                        .where("_id=?", videoId);
            }
            case VIDEO: {
                return builder.table("video4");
            }

            case LOCATION: {
                return builder.table("location4");
            }
            case LOCATION_ID: {
                String locationId = AutoContract.LocationContract.getLocationId(uri);
                return builder.table("location4")
                        .where("_id=?", locationId);
            }
            case LOCATION_VIDEO_ID: {
                String videoId = AutoContract.LocationContract.getVideoId(uri);
                return builder.table("location4")
                        .where("video_id=?", videoId);
            }
            case IMAGE: {
                return builder.table("image5");
            }
            case IMAGE_ID: {
                String imageId = AutoContract.ImageContract.getImageId(uri);
                return builder.table("image5")
                        .where("_id=?", imageId);
            }
            case IMAGE_VIDEO_ID: {
                String videoId = AutoContract.ImageContract.getVideoId(uri);
                return builder.table("image5")
                        .where("video_id=?", videoId);
            }
            default:
                // query, update and delete use this result without a check, so they need a Uri
                // matched by one of the cases above.
                return null;
        }
    }

    /*
    The getType(Uri) method returns the MIME type of the data the given URI refers to.
    */
    @Override
    public String getType(Uri uri) {

        final int match = uriMatcher.match(uri);
        switch (match) {
            case VIDEO:
                return "vnd.android.cursor.dir/vnd.garrinix.video";
            case VIDEO_ID:
                return "vnd.android.cursor.item/vnd.garrinix.video";
            case LOCATION:
                return "vnd.android.cursor.dir/vnd.garrinix.location";
            case LOCATION_ID:
                return "vnd.android.cursor.item/vnd.garrinix.location";
            // Rows chosen by video_id report the single-item type, like lookups by _id; table Uris
            // report the directory type and unmatched Uris get null.
            case LOCATION_VIDEO_ID:
                return "vnd.android.cursor.item/vnd.garrinix.location";
            case IMAGE:
                return "vnd.android.cursor.dir/vnd.garrinix.image";
            case IMAGE_ID:
                return "vnd.android.cursor.item/vnd.garrinix.image";
            case IMAGE_VIDEO_ID:
                return "vnd.android.cursor.item/vnd.garrinix.image";
            default:
                return null;
        }
    }

    /*
    The onCreate() method creates the database helper.
    */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Only the helper is created here; each operation opens the database through
        // getWritableDatabase, and returning true marks the provider as loaded.
        dbHelper = new AutoDatabaseHelper(context);
        return true;
    }

    /**
     * The Uri identifies the table to act on; selection and selectionArgs narrow the rows,
     * projection picks the columns (null for all) and sortOrder orders them.
     * The resulting Cursor is registered for change notifications on the Uri.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        LogByCodeLab.d(logTag, String.format("query: %s", uri));

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        SelectionBuilder builder = buildSelection(uri, match);
        // The caller's selection and arguments are added to any filter the Uri already set.
        builder = builder.where(selection, selectionArgs);

        Cursor cursor = builder.query(db, projection, sortOrder);
        // The cursor watches the requested Uri; change notifications on it, or on row Uris beneath
        // a table Uri, tell it the data is stale.
        if (cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LogByCodeLab.d(logTag, String.format("insert: %s, values: %s", uri, values));

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only table Uris are accepted; a row or video_id Uri falls to the default branch and
        // throws.
        final int matcher = uriMatcher.match(uri);
        Uri returnUri;
        switch (matcher) {
            case VIDEO: {
                // The id stays 0 when values are empty or the insert throws. Null is then returned
                // and nothing is notified, so a batch fails and rolls back.
                long videoId = 0;
                try {
                    // With a null nullColumnHack an empty set of values cannot form a row, so it
                    // is skipped and ends in the null return.
                    if (values.size() > 0) {
                        videoId = SQLiteInstrumentation.insertOrThrow(db, "video4", null, values);
                    }
                } catch (Exception e) {
                    LogByCodeLab.e(e);
                }
                if (videoId == 0) return null;
                // A new row id of 42 yields the video Uri the contract builds for 42, which is
                // returned and notified.
                returnUri = AutoContract.VideoContract.buildVideoUri(videoId);
                break;
            }
            case LOCATION: {
                long locationId = 0;
                try {
                    if (values.size() > 0) {
                        locationId = SQLiteInstrumentation.insertOrThrow(db, "location4", null, values);
                    }
                } catch (Exception e) {
                    LogByCodeLab.e(e);
                }
                if (locationId == 0) return null;
                returnUri = AutoContract.LocationContract.buildLocationUri(locationId);
                break;
            }
            case IMAGE: {
                long imageId = 0;
                try {
                    if (values.size() > 0) {
                        imageId = SQLiteInstrumentation.insertOrThrow(db, "image5", null, values);
                    }
                } catch (Exception e) {
                    LogByCodeLab.e(e);
                }
                if (imageId == 0) return null;
                returnUri = AutoContract.ImageContract.buildImageUri(imageId);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // Observers of the table Uri also hear this row Uri, as cursors register for descendants.
        getContext().getContentResolver().notifyChange(returnUri, null);
        return returnUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LogByCodeLab.d(logTag, String.format("update: %s, values: %s", uri, values));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int matcher = uriMatcher.match(uri);
        SelectionBuilder builder = buildSelection(uri, matcher);

        // Returns the number of rows changed; zero sends no notification.
        int count = builder.where(selection, selectionArgs).update(db, values);
        if (count > 0) {
            // Notifies the Uri as passed, whether it names a table, a row or a video_id set.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The check avoids formatting the message when debug logging is off.
        if (LogByCodeLab.d())
            LogByCodeLab.d(logTag, String.format("delete: %s", uri));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int matcher = uriMatcher.match(uri);
        SelectionBuilder builder = buildSelection(uri, matcher);

        // Same flow as update: count the rows removed and notify only when some were.
        int count = builder.where(selection, selectionArgs).delete(db);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All operations share one transaction, so their writes commit together or not at all.
        db.beginTransaction();
        try {
            final int numOperation = operations.size();
            final ContentProviderResult[] result = new ContentProviderResult[numOperation];
            for (int i = 0; i < numOperation; i++) {
                // Passing the results so far and the index lets an operation use back-references,
                // e.g. a location insert taking its video_id from the Uri returned by operation 0.
                result[i] = operations.get(i).apply(this, result, i);
            }
            // Reached only when no operation threw; an insert returning null makes its operation
            // throw, so the whole batch is dropped.
            db.setTransactionSuccessful();
            return result;
        } finally {
            // Commits when the transaction was marked successful, otherwise rolls back every write
            // in it.
            db.endTransaction();
        }
    }


}
