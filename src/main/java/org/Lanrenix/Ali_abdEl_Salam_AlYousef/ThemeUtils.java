/*
 * Resolves a context's theme attributes to resource ids or colors, and wraps a context in another
 * theme.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
public class ThemeUtils {
    /**
     * The resource the theme sets for attr, or 0 when the theme does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references, so resourceId is that of the final
        // resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getTextColorPrimary(Context context) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            return 0;
        }
        // A resource id means a color or color-state-list resource, whose default color is taken;
        // otherwise data holds the color itself.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
