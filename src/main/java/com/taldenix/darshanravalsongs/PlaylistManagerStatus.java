package com.taldenix.darshanravalsongs;

/**
 * Status of Audio263254_PlaylistManager, stored by name in its SharedPreferences.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
