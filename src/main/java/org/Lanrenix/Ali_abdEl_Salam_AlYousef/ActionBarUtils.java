package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.Context;

/**
 * Looks up the app's top-level activities in R.array.activity_000_classes and their titles.
 */
public class ActionBarUtils {
    /**
     * The index of the class name in R.array.activity_000_classes, or -1 when it is not there.
     */
    public static int getIndexFromFullyQualifiedClassName(Context context, String name) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The title at index in the array arrayId, or "" when the index is out of range.
     */
    public static String getActivityTitleFromIndex(Context context, int index, int arrayId) {
        String[] titles = context.getResources().getStringArray(arrayId);
        if (index < 0 || index >= titles.length) {
            return "";
        }
        return titles[index];
    }
}
