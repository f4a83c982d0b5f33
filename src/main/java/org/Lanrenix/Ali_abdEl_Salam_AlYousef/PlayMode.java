package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

/**
 * How an episode without a downloaded copy is played: streamed, or downloaded first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
