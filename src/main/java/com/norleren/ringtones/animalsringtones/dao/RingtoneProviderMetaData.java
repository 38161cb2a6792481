/*
 * Gathers the names shared by the ringtone provider and its clients: the authority, the table and
 * column names, the content URIs, the MIME types and fixed projections. It also holds column
 * indices that match those projections. Private constructors keep both classes purely static
 * holders.
 */
package com.norleren.ringtones.animalsringtones.dao;

import android.net.Uri;
import android.provider.BaseColumns;

public final class RingtoneProviderMetaData {

    public static final String AUTHORITY = "com.norleren.ringtones.animalsringtones.provider.ringtone";

    private RingtoneProviderMetaData() {

    }

    public static final class RingtoneTableMetaData implements BaseColumns {

        private RingtoneTableMetaData() {

        }

        // table
        public static final String TABLE_NAME = "ringtones";

        // URIs
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + TABLE_NAME);

        /**
         * Clients append a name prefix as one more path segment, such as /filter/do, which the
         * provider turns into a name LIKE 'do%' query.
         */
        public static final Uri CONTENT_FILTER_URI = Uri.parse("content://"
                + AUTHORITY + "/" + TABLE_NAME + "/filter");

        // MIME types
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.aura.ringtone";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.aura.ringtone";

        // columns
        public static final String RAW_ID = "raw_id";
        public static final String IMAGE_ID = "image_id";
        public static final String IS_SAVED = "is_saved";
        public static final String NAME = "name";
        public static final String IS_FAVORITE = "is_favorite";
        public static final String IS_PLAYING = "is_playing";
        public static final String IS_NEW = "is_new";

        // projection
        public static final String[] PROJECTION = { _ID, RAW_ID, IMAGE_ID, IS_SAVED, NAME,
            IS_FAVORITE, IS_PLAYING, IS_NEW };
        
        public static final String[] FAVORITE_PROJECTION = { _ID, IS_FAVORITE };
        
        public static final String[] PLAYING_PROJECTION = { _ID, IS_PLAYING };

        // columns indices
        public static final int ID_COLUMN_INDEX = 0;
        /**
         * Each index is the position of its column in PROJECTION; NAME_COLUMN_INDEX 4 is the fifth
         * entry. The indices hold only for cursors queried with PROJECTION, not with
         * FAVORITE_PROJECTION or PLAYING_PROJECTION.
         */
        public static final int RAW_ID_COLUMN_INDEX = 1;
        public static final int IMAGE_ID_COLUMN_INDEX = 2;
        public static final int IS_SAVED_COLUMN_INDEX = 3;
        public static final int NAME_COLUMN_INDEX = 4;
        public static final int IS_FAVORITE_COLUMN_INDEX = 5;
        public static final int IS_PLAYING_COLUMN_INDEX = 6;
        public static final int IS_NEW_COLUMN_INDEX = 7;
    }
}
