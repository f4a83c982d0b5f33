/*
 * Provides an interstitial helper that never shows ads: the SDK setup, readiness and show calls
 * all return false, and consent, hide and destroy do nothing.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.Activity;
import android.content.Context;

public class FacebookInterstitialHelper extends InterstitialHelperBase {
    private static final String TAG = "InterstitialHelperBaseBlank";
    @Override
    protected RunnableTiming getRunnableTiming() {
        return RunnableTiming.HANDLED_BY_SUBCLASS;
    }
    /**
     * Both initializeSDK overloads return false without using the context or URL, so callers get a
     * report that no SDK was set up.
     */
    public static boolean initializeSDK(Context context) {
        return false;
    }
    public static boolean initializeSDK(Context context, String adsDataUrl) {
        return false;
    }
    public static void setPersonalizedAdsConsent(Context context, boolean personalizedAdsAreAllowed) {
    }
    protected static final boolean AUDIO_INCLUDED = true;
    /**
     * The ad unit argument is ignored and no instance state is kept.
     */
    public FacebookInterstitialHelper(final String AD_UNIT) {
    }
    @Override
    protected boolean shouldShowAds() {
        // Returning false reports that ads should not be shown.
        return false;
    }
    @Override
    protected boolean initializeInterstitial(Activity activity) {
        return false;
    }
    @Override
    protected boolean isReadyToShowInterstitial(Context context) {
        return false;
    }
    @Override
    protected boolean showInterstitial(Activity activity) {
        // Always false, so a show request never succeeds.
        return false;
    }
    @Override
    protected void hideInterstitial() {
    }
    @Override
    protected void destroyInterstitial() {
    }
}
