package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

/**
 * Stand-in for the Firebase analytics event log, which is not rebuilt here: it records nothing.
 */
public class AndromoFirebaseAnalytics {
    /**
     * The parameters come as name, value pairs after the event name.
     */
    public static void recordEvent(String event, String... namesAndValues) {
    }
}
