package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and byte sizes for display.
 */
public class MathUtils {
    /**
     * Seconds as m:ss, or h:mm:ss from one hour on: 75 gives "1:15", 3725 gives "1:02:05".
     */
    public static String formatCounterString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static String formatCounterStringFromMillisecs(long millisecs) {
        return formatCounterString(safeLongToInt(millisecs / 1000));
    }

    /**
     * Fills format (two %s) with bytes and total as short file sizes.
     */
    public static String getProgressSizeString(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    public static String getSizeString(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * The value clamped to the int range.
     */
    public static int safeLongToInt(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }
}
