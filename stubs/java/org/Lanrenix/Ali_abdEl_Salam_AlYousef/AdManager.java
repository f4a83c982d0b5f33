package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's banner placement, which is not rebuilt here: it inserts no banner.
 */
public class AdManager {
    public static void insertBannerAd(Activity activity, LinearLayout layout, boolean atTop) {
    }
}
