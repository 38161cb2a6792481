/*
 * Checks RingtoneProvider through the content resolver: seeding, queries on all rows, one id and a
 * name prefix, insert rules, updates and deletes scoped by id and selection, MIME types, rejected
 * URIs, and reseeding on upgrade. Robolectric gives each test a fresh application, so every test
 * begins with the 58 seeded rows.
 */
package com.norleren.ringtones.animalsringtones.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.norleren.ringtones.animalsringtones.R;
import com.norleren.ringtones.animalsringtones.dao.RingtoneProviderMetaData.RingtoneTableMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingtoneProviderTest {

    private static final Uri ALL = RingtoneTableMetaData.CONTENT_URI;

    private final Context context = RuntimeEnvironment.getApplication();

    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Item URI for one row, such as id(58) for bat.
     */
    private static Uri id(long id) {
        return ContentUris.withAppendedId(ALL, id);
    }

    /**
     * Filter URI whose last path segment is the name prefix.
     */
    private static Uri filter(String prefix) {
        return Uri.withAppendedPath(RingtoneTableMetaData.CONTENT_FILTER_URI, prefix);
    }

    private int count(Uri uri, String selection) {
        try (Cursor c = resolver.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Stores the value as its string form, for example 1 becomes "1", and lets the provider's
     * columns take it from there.
     */
    private static ContentValues values(String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        return values;
    }

    @Test
    public void seedsAndQueriesAllByIdAndByNamePrefix() {
        // Row 58 is bat, with the raw and drawable ids of its name and all three flags at 0.
        assertEquals(58, count(ALL, null));
        try (Cursor c = resolver.query(id(58), RingtoneTableMetaData.PROJECTION, null, null,
                null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals(R.raw.bat, c.getInt(RingtoneTableMetaData.RAW_ID_COLUMN_INDEX));
            assertEquals(R.drawable.bat, c.getInt(RingtoneTableMetaData.IMAGE_ID_COLUMN_INDEX));
            assertEquals("bat", c.getString(RingtoneTableMetaData.NAME_COLUMN_INDEX));
            assertEquals(0, c.getInt(RingtoneTableMetaData.IS_SAVED_COLUMN_INDEX));
            assertEquals(0, c.getInt(RingtoneTableMetaData.IS_FAVORITE_COLUMN_INDEX));
            assertEquals(0, c.getInt(RingtoneTableMetaData.IS_NEW_COLUMN_INDEX));
        }
        assertEquals(4, count(filter("dog"), null));
        assertEquals(3, count(filter("ca"), null));
        // A selection does not narrow a filter query: prefix "b" alone matches bat, bear, bee and
        // bird, and adding name='bird' still leaves 4.
        assertEquals(4, count(filter("b"), "name='bird'"));
        // A prefix that starts with a quote neither throws nor matches anything, so the quote is
        // treated as part of the text.
        assertEquals(0, count(filter("'x"), null));
    }

    @Test
    public void insertNeedsANewId() {
        // Inserting needs an _id that is not taken: none at all, or the seeded id 1, throws
        // SQLException, while 100 is accepted and returned as its item URI.
        assertThrows(SQLException.class, () -> resolver.insert(ALL, values("name", "yak")));
        assertThrows(SQLException.class, () -> resolver.insert(ALL, values("_id", 1)));
        ContentValues yak = values("_id", 100);
        yak.put("name", "yak");
        assertEquals(id(100), resolver.insert(ALL, yak));
        assertEquals(1, count(filter("yak"), null));
    }

    @Test
    public void updateAndDeleteByIdAndTheSelection() {
        ContentValues favorite = values("is_favorite", 1);
        // On an item URI the selection must also match: row 1 is zebra, so "wolf OR bat" updates 0
        // rows and name=zebra updates 1.
        assertEquals(0, resolver.update(id(1), favorite, "name='wolf' OR name='bat'", null));
        assertEquals(1, resolver.update(id(1), favorite, "name=?", new String[] { "zebra" }));
        assertEquals(1, resolver.update(id(2), favorite, null, null));
        assertEquals(2, count(ALL, "is_favorite=1"));
        // Updating all rows counts every row, 58, even where the value does not change.
        assertEquals(58, resolver.update(ALL, values("is_playing", 0), null, null));

        // Row 1 is now a favorite named zebra, so this selection matches nothing. The next three
        // deletes remove row 1, then row 2 (the other favorite), then the remaining 56 of the 58.
        assertEquals(0, resolver.delete(id(1), "is_favorite=0 OR name='bat'", null));
        assertEquals(1, resolver.delete(id(1), null, null));
        assertEquals(1, resolver.delete(ALL, "is_favorite=1", null));
        assertEquals(56, resolver.delete(ALL, null, null));
    }

    @Test
    public void typesAndUnknownUris() {
        // The all-rows and filter URIs share the directory type; an id URI has the item type.
        assertEquals(RingtoneTableMetaData.CONTENT_TYPE, resolver.getType(ALL));
        assertEquals(RingtoneTableMetaData.CONTENT_TYPE, resolver.getType(filter("ca")));
        assertEquals(RingtoneTableMetaData.CONTENT_ITEM_TYPE, resolver.getType(id(3)));

        // A path the provider does not match throws IllegalArgumentException for every operation,
        // as do insert on an item URI and update on a filter URI.
        Uri unknown = Uri.withAppendedPath(ALL, "x/y");
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        assertThrows(IllegalArgumentException.class, () -> count(unknown, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(id(3), null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.update(filter("ca"), values("name", "x"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void upgradeReseedsTheTable() {
        // Creates the provider's database file first, at version 6 with an older table holding row
        // 99. The provider's first query runs its upgrade, which leaves the 58 seeded rows and no
        // row 99.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("aura.db"), null);
        old.execSQL("CREATE TABLE ringtones (_id INTEGER, name TEXT)");
        old.execSQL("INSERT INTO ringtones VALUES (99, 'old')");
        old.setVersion(6);
        old.close();

        assertEquals(58, count(ALL, null));
        assertEquals(0, count(id(99), null));
    }
}
