package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Stand-in for the app-wide settings of the ad and analytics services, which are not rebuilt here:
 * it adds no preference.
 */
public class PreferenceUtils {
    public static void addGlobalPrefs(PreferenceFragmentCompat fragment) {
    }
}
