/*
 * Serves the ringtone catalogue to other components as a content provider backed by one SQLite
 * table. A static UriMatcher sorts each request URI into a whole-table, single-row or name-prefix
 * request, and every operation switches on that result. Requests for URIs it does not recognise
 * throw IllegalArgumentException. The nested open helper creates the database on first use and
 * fills it with 58 built-in animal ringtones. Deletes and updates notify observers of the request
 * URI, and inserts notify on the new row URI. Query cursors register on their request URI, so they
 * learn of later changes.
 */
package com.norleren.ringtones.animalsringtones.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norleren.ringtones.animalsringtones.R;
import com.norleren.ringtones.animalsringtones.Ringtone;
import com.norleren.ringtones.animalsringtones.dao.RingtoneProviderMetaData.RingtoneTableMetaData;

import java.util.HashMap;
import java.util.Map;

public class RingtoneProvider extends ContentProvider {

    private static final String TAG = "RingtoneProvider";

    private RingtonesOpenHelper mOpenHelper;

    public static final int INITIAL_CAPACITY = 58;

    /**
     * Capacity matches the 58 ringtones that initTable seeds.
     */
    public static Map<Integer, Ringtone> soundMap = new HashMap<Integer, Ringtone>(
            INITIAL_CAPACITY);

    private static final UriMatcher sUriMatcher;

    /**
     * Codes returned by sUriMatcher.match; an unmatched URI yields UriMatcher.NO_MATCH (-1), which
     * reaches the default branch of each switch.
     */
    private static final int RINGTONES = 1;
    private static final int RINGTONE_ID = 2;
    private static final int RINGTONE_FILTER = 3;

    /**
     * Seeded rows start with the saved and favorite flags at 0.
     */
    private static final int INIT_SAVED = 0;
    private static final int INIT_FAVORITE = 0;
    private static final int INIT_NEW = 0;

    /**
     * A block that instantiates and sets static objects
     */
    static {

        // In these patterns "#" matches only a run of digits and "*" matches any one path segment.
        // So ringtones/12 gives RINGTONE_ID and ringtones/filter/do gives RINGTONE_FILTER. Neither
        // ringtones/abc nor ringtones/filter with no further segment matches anything.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sUriMatcher.addURI(RingtoneProviderMetaData.AUTHORITY, "ringtones",
                RINGTONES);

        sUriMatcher.addURI(RingtoneProviderMetaData.AUTHORITY,
                "ringtones/#", RINGTONE_ID);

        sUriMatcher.addURI(RingtoneProviderMetaData.AUTHORITY,
                "ringtones/filter/*", RINGTONE_FILTER);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String ringtoneId;

        int count;

        switch (sUriMatcher.match(uri)) {

        case RINGTONES:
            count = db.delete(RingtoneProviderMetaData.RingtoneTableMetaData.TABLE_NAME,
                    selection, selectionArgs);

            break;

        case RINGTONE_ID:
            // Segment 0 is "ringtones", so for ringtones/12 this picks "12".
            ringtoneId = uri.getPathSegments().get(1);
            // The id test is always applied, and any caller selection is wrapped in parentheses
            // and ANDed on, so it can only narrow the match. The resulting clause is "_id=12 AND
            // (selection)". The selectionArgs fill only placeholders in the caller's part.
            count = db.delete(
                    RingtoneProviderMetaData.RingtoneTableMetaData.TABLE_NAME,
                    RingtoneProviderMetaData.RingtoneTableMetaData._ID
                            + "="
                            + ringtoneId
                            + (!TextUtils.isEmpty(selection) ? " AND ("
                                    + selection + ')' : ""), selectionArgs);

            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Runs whenever the match succeeds, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public String getType(Uri uri) {

        // The whole-table and filter URIs both describe a set of rows, so both map to the
        // directory type. A row URI maps to the single-item type.
        switch (sUriMatcher.match(uri)) {

        case RINGTONES:
            return RingtoneTableMetaData.CONTENT_TYPE;
        case RINGTONE_FILTER:
            return RingtoneTableMetaData.CONTENT_TYPE;
        case RINGTONE_ID:
            return RingtoneTableMetaData.CONTENT_ITEM_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        // Rows can be inserted only through the whole-table URI; a row or filter URI is rejected.
        if (sUriMatcher.match(uri) != RINGTONES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Rows keep caller-chosen ids, as the seed data does, so an insert without _ID is refused
        // before the database is opened.
        if (!initialValues.containsKey(RingtoneTableMetaData._ID)) {
            throw new SQLException(
                    "Failed to insert row because Ringtone ID is needed "
                            + uri);
        }
        
        if(initialValues.getAsInteger(RingtoneTableMetaData._ID) == 1) {
            Log.e("provider", initialValues.toString());
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, for
        // example on a duplicate _ID. That value fails the rowId > 0 test and ends in the
        // SQLException below.
        long rowId = db.insert(RingtoneTableMetaData.TABLE_NAME,
                RingtoneTableMetaData._ID, initialValues);

        if (rowId > 0) {

            Uri ringtoneUri = ContentUris.withAppendedId(
                    RingtoneTableMetaData.CONTENT_URI, rowId);

            getContext().getContentResolver().notifyChange(ringtoneUri, null);

            return ringtoneUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "Creating SQLite Open Helper.");
        // The helper only records the name and version here. The database file is opened, created
        // or upgraded on the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new RingtonesOpenHelper(getContext());

        return mOpenHelper != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        int uriMatch = sUriMatcher.match(uri);

        // All three cases read the same table and differ only in the fixed where clause they add.
        switch (uriMatch) {

        case RINGTONES:
            qb.setTables(RingtoneTableMetaData.TABLE_NAME);
            break;

        case RINGTONE_ID:
            qb.setTables(RingtoneTableMetaData.TABLE_NAME);
            // For ringtones/12 this adds _id=12. SQLiteQueryBuilder joins the caller's selection
            // to it with AND.
            qb.appendWhere(RingtoneTableMetaData._ID + "="
                    + uri.getPathSegments().get(1));
            break;

        case RINGTONE_FILTER:
            qb.setTables(RingtoneTableMetaData.TABLE_NAME);
            // This builds a prefix match: ringtones/filter/do gives name like 'do%', which matches
            // "dog" and "donkey". Only quotes are escaped, so % or _ in the filter text still act
            // as LIKE wildcards.
            qb.appendWhere(RingtoneTableMetaData.NAME + " like ");
            qb.appendWhereEscapeString(uri.getPathSegments().get(2) + "%");
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                null, sortOrder, null);

        // getCount runs the query at once. An empty result is only logged; the empty cursor is
        // still returned to the caller.
        int count = c.getCount();
        if (count == 0) {
            Log.e(TAG, "The query returned no results: "
                    + qb.buildQuery(projection, selection, selectionArgs, null,
                            null, sortOrder, null));
        }

        // Tell the cursor what uri to watch, so it knows when its source data
        // changes
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count;

        switch (sUriMatcher.match(uri)) {

        // On the whole-table URI the caller's selection alone picks the rows; a null selection
        // updates every row.
        case RINGTONES:
            count = db.update(RingtoneTableMetaData.TABLE_NAME, values,
                    selection, selectionArgs);
            break;

        case RINGTONE_ID:
            String ringtoneId = uri.getPathSegments().get(1);
            // This builds the same "_id=<id> AND (selection)" clause as delete, so a row URI never
            // reaches other rows.
            count = db.update(
                    RingtoneTableMetaData.TABLE_NAME,
                    values,
                    RingtoneTableMetaData._ID
                            + "="
                            + ringtoneId
                            + (!TextUtils.isEmpty(selection) ? " AND ("
                                    + selection + ')' : ""), selectionArgs);

            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are told of the change even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class RingtonesOpenHelper extends SQLiteOpenHelper {

        private static final String TAG = "RingtonesOpenHelper";
        
        /**
         * Used only by onUpgrade, which rebuilds the table afterwards.
         */
        private static final String DROP_RINGTONES_TABLE = " DROP TABLE IF EXISTS "
                + RingtoneTableMetaData.TABLE_NAME;

        /**
         * _ID is both the primary key and unique, so a second row with the same id is rejected.
         * initTable never sets IS_PLAYING, so seeded rows hold null there until an update writes
         * it.
         */
        private static final String RINGTONES_TABLE_CREATE =
                " CREATE TABLE IF NOT EXISTS " + RingtoneTableMetaData.TABLE_NAME
                + " (" + RingtoneTableMetaData._ID + " INTEGER NOT NULL" + ","
                + RingtoneTableMetaData.RAW_ID + " INTEGER" + ","
                + RingtoneTableMetaData.IMAGE_ID + " INTEGER" + ","
                + RingtoneTableMetaData.IS_SAVED + " INTEGER" + ","
                + RingtoneTableMetaData.NAME + " TEXT" + ","
                + RingtoneTableMetaData.IS_FAVORITE + " INTEGER" + ","
                + RingtoneTableMetaData.IS_PLAYING + " INTEGER" + ","
                + RingtoneTableMetaData.IS_NEW + " INTEGER" +
                ", PRIMARY KEY ( " + RingtoneTableMetaData._ID + " )" +
                ", UNIQUE ( " + RingtoneTableMetaData._ID + " ))" ;
        
        private static Context context;

        public RingtonesOpenHelper(Context context) {
            // Raising the version number makes SQLiteOpenHelper call onUpgrade, which wipes the
            // table and reseeds it. Any saved or favorite flags users have set are lost.
            super(context, "aura.db",
                    null,
                    7);
            
            RingtonesOpenHelper.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "Creating new tables: " + RINGTONES_TABLE_CREATE);
            // The table must exist before initTable inserts into it; both use the db handle passed
            // in by the helper.
            db.execSQL(RINGTONES_TABLE_CREATE);
            
            initTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            
            // Kills the table and existing data
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // Reseeding through onCreate restores all 58 rows with their default flags.
            db.execSQL(DROP_RINGTONES_TABLE);

            // Recreates the database with a new version
            onCreate(db);
        }
        
        private void initTable(SQLiteDatabase db) {
            
            // The ids run from 1 to 58 in array order. Some names repeat and differ only in their
            // raw and drawable resources: ids 27 to 29 are all "frog", so the filter URI
            // ringtones/filter/frog returns three rows.
            Ringtone[] ringtones = new Ringtone[] {
                    new Ringtone(1, R.raw.zebra, R.drawable.zebra, "zebra"),
                    new Ringtone(2, R.raw.wolf, R.drawable.wolf, "wolf"),
                    new Ringtone(3, R.raw.whale, R.drawable.whale, "whale"),
                    new Ringtone(4, R.raw.turkey, R.drawable.turkey, "turkey"),
                    new Ringtone(5, R.raw.tiger, R.drawable.tiger, "tiger"),
                    new Ringtone(6, R.raw.squirrel, R.drawable.squirrel, "squirrel"),
                    new Ringtone(7, R.raw.snake, R.drawable.snake, "snake"),
                    new Ringtone(8, R.raw.sheep, R.drawable.sheep, "sheep"),
                    new Ringtone(9, R.raw.seagull, R.drawable.seagull, "seagull"),
                    new Ringtone(10, R.raw.rooster, R.drawable.rooster, "rooster"),
                    new Ringtone(11, R.raw.rabbit, R.drawable.rabbit, "rabbit"),
                    new Ringtone(12, R.raw.puppy, R.drawable.puppy, "puppy"),
                    new Ringtone(13, R.raw.pig, R.drawable.pig, "pig"),
                    new Ringtone(14, R.raw.panda, R.drawable.panda, "panda"),
                    new Ringtone(15, R.raw.owl, R.drawable.owl, "owl"),
                    new Ringtone(16, R.raw.mouse, R.drawable.mouse, "mouse"),
                    new Ringtone(17, R.raw.mosquito, R.drawable.mosquito, "mosquito"),
                    new Ringtone(18, R.raw.monkey, R.drawable.monkey, "monkey"),
                    new Ringtone(19, R.raw.lion, R.drawable.lion, "lion"),
                    new Ringtone(20, R.raw.koala, R.drawable.koala, "koala"),
                    new Ringtone(21, R.raw.kitten, R.drawable.kitten, "kitten"),
                    new Ringtone(22, R.raw.horse, R.drawable.horse, "horse"),
                    new Ringtone(23, R.raw.hen, R.drawable.hen, "hen"),
                    new Ringtone(24, R.raw.gorilla, R.drawable.gorilla, "gorilla"),
                    new Ringtone(25, R.raw.goose, R.drawable.goose, "goose"),
                    new Ringtone(26, R.raw.goat, R.drawable.goat, "goat"),
                    new Ringtone(27, R.raw.frog3, R.drawable.frog3, "frog"),
                    new Ringtone(28, R.raw.frog2, R.drawable.frog2, "frog"),
                    new Ringtone(29, R.raw.frog, R.drawable.frog, "frog"),
                    new Ringtone(30, R.raw.fox, R.drawable.fox, "fox"),
                    new Ringtone(31, R.raw.flamingo, R.drawable.flamingo, "flamingo"),
                    new Ringtone(32, R.raw.elephant, R.drawable.elephant, "elephant"),
                    new Ringtone(33, R.raw.eagle, R.drawable.eagle, "eagle"),
                    new Ringtone(34, R.raw.duck, R.drawable.duck, "duck"),
                    new Ringtone(35, R.raw.donkey, R.drawable.donkey, "donkey"),
                    new Ringtone(36, R.raw.dog4, R.drawable.dog4, "dog"),
                    new Ringtone(37, R.raw.dog3, R.drawable.dog3, "dog"),
                    new Ringtone(38, R.raw.dog2, R.drawable.dog2, "dog"),
                    new Ringtone(39, R.raw.dog, R.drawable.dog, "dog"),
                    new Ringtone(40, R.raw.dinosaur, R.drawable.dinosaur, "dinosaur"),
                    new Ringtone(41, R.raw.crow, R.drawable.crow, "crow"),
                    new Ringtone(42, R.raw.cricket, R.drawable.cricket, "cricket"),
                    new Ringtone(43, R.raw.cow, R.drawable.cow, "cow"),
                    new Ringtone(44, R.raw.chimpanzee, R.drawable.chimpanzee, "chimpanzee"),
                    new Ringtone(45, R.raw.chick, R.drawable.chick, "chick"),
                    new Ringtone(46, R.raw.cat3, R.drawable.cat3, "cat"),
                    new Ringtone(47, R.raw.cat2, R.drawable.cat2, "cat"),
                    new Ringtone(48, R.raw.cat, R.drawable.cat, "cat"),
                    new Ringtone(49, R.raw.bull, R.drawable.bull, "bull"),
                    new Ringtone(50, R.raw.buffalo, R.drawable.buffalo, "buffalo"),
                    new Ringtone(51, R.raw.bison, R.drawable.bison, "bison"),
                    new Ringtone(52, R.raw.bird4, R.drawable.bird4, "bird"),
                    new Ringtone(53, R.raw.bird3, R.drawable.bird3, "bird"),
                    new Ringtone(54, R.raw.bird2, R.drawable.bird2, "bird"),
                    new Ringtone(55, R.raw.bird, R.drawable.bird, "bird"),
                    new Ringtone(56, R.raw.bee, R.drawable.bee, "bee"),
                    new Ringtone(57, R.raw.bear, R.drawable.bear, "bear"),
                    new Ringtone(58, R.raw.bat, R.drawable.bat, "bat"),
            };
            
            try {
                // One record, sized for the 8 columns of PROJECTION, is reused for every row.
                ContentValues record = new ContentValues(
                        RingtoneTableMetaData.PROJECTION.length);
                // The 58 inserts are batched into one transaction.
                db.beginTransaction();
                int size = ringtones.length;
                Ringtone rt;
                for(int i = 0; i < size; i++) {
                    rt = ringtones[i];
                    
                    record.put(RingtoneProviderMetaData.RingtoneTableMetaData._ID, rt.getId());
                    record.put(RingtoneProviderMetaData.RingtoneTableMetaData.RAW_ID, rt.getRingtoneId());
                    record.put(RingtoneProviderMetaData.RingtoneTableMetaData.IMAGE_ID, rt.getImageId());
                    record.put(RingtoneProviderMetaData.RingtoneTableMetaData.IS_SAVED, INIT_SAVED);
                    record.put(RingtoneProviderMetaData.RingtoneTableMetaData.NAME, rt.getTitle());
                    record.put(RingtoneProviderMetaData.RingtoneTableMetaData.IS_FAVORITE, INIT_FAVORITE);
                    record.put(RingtoneProviderMetaData.RingtoneTableMetaData.IS_NEW, rt.isNew());
                    
                    db.insert(RingtoneProviderMetaData.RingtoneTableMetaData.TABLE_NAME, RingtoneProviderMetaData.RingtoneTableMetaData._ID, record);
                    if(rt.getId() == 1) {
                        Log.e("1111", rt.toString());
                    }
                    
                    // The record is cleared so that no value from this row carries into the next
                    // one.
                    record.clear();
                }

                // This marks the batch for commit once the loop completes. A row that insert
                // rejects returns -1 rather than throwing, so it does not undo the others.
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.e(TAG, "Cannot initialize the ringtones table.");
            } finally {
                // endTransaction commits if the batch was marked successful. If an exception
                // skipped the marking, it rolls every insert back.
                db.endTransaction();
            }

        }

    }

}
