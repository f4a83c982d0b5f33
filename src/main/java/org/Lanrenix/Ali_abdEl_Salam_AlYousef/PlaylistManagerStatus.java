package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

/**
 * Why a playlist manager could not load its playlist; sent by name with its ERROR broadcast.
 */
public enum PlaylistManagerStatus {
    NETWORK_ERROR,
    PARSE_ERROR
}
