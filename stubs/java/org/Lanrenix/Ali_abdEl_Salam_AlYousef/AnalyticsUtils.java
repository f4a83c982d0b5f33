package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

/**
 * Stand-in for the analytics service's user-event tracking, which is not rebuilt here: it records
 * nothing.
 */
public class AnalyticsUtils {
    public static void trackUserEvent(String category, String action, String label, Long value) {
    }
}
