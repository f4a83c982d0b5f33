package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.os.Environment;

/**
 * File helpers.
 */
public class FileUtils {
    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
