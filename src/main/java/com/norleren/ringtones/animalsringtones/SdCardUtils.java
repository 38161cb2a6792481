package com.norleren.ringtones.animalsringtones;

import android.os.Environment;

import java.io.File;

public final class SdCardUtils {

    private SdCardUtils() {

    }

    /**
     * Path of the ringtones folder on external storage, with no trailing slash.
     * 
     * @param create whether to create the folder when it is missing
     */
    public static String getRingtonesDirectory(boolean create) {
        File dir = new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones");
        if (create) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
