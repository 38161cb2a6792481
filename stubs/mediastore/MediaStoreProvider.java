/*
 * Stand-in for the device's media store, which Robolectric lacks (its own fake refuses the _data
 * column that the app writes). Tests register it under MediaStore.AUTHORITY. It keeps one
 * in-memory audio table for every volume and addresses a row by the id at the end of a URI.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;

/**
 * Each call runs against one in-memory SQLite table, and a URI ending in digits adds an _ID match
 * to the selection.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "audio";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + Media._ID + " INTEGER PRIMARY KEY, "
                + Media.DATA + " TEXT, " + Media.TITLE + " TEXT, " + Media.SIZE + " INTEGER, "
                + Media.MIME_TYPE + " TEXT, " + Media.ARTIST + " TEXT, " + Media.IS_RINGTONE
                + " INTEGER, " + Media.IS_NOTIFICATION + " INTEGER, " + Media.IS_ALARM
                + " INTEGER, " + Media.IS_MUSIC + " INTEGER)");
        return true;
    }

    private static boolean isRow(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    private static String where(Uri uri, String selection) {
        return isRow(uri) ? DatabaseUtils.concatenateWhere(Media._ID + "=?", selection)
                : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        return DatabaseUtils.appendSelectionArgs(new String[] { uri.getLastPathSegment() },
                selectionArgs == null ? new String[0] : selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null,
                null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Any row URI gets a fixed audio/mpeg whatever its stored MIME_TYPE, and a collection gets
        // null, unlike the platform media store.
        return isRow(uri) ? "audio/mpeg" : null;
    }
}
