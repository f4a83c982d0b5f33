package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad service's interstitial helper base, which is not rebuilt here: it only
 * declares the members its subclasses override.
 */
public abstract class InterstitialHelperBase {
    /**
     * Who runs the task that follows an interstitial.
     */
    protected enum RunnableTiming {
        HANDLED_BY_SUBCLASS
    }

    protected abstract RunnableTiming getRunnableTiming();

    protected abstract boolean shouldShowAds();

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract boolean isReadyToShowInterstitial(Context context);

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract void hideInterstitial();

    protected abstract void destroyInterstitial();
}
