package com.lanmelix.animemusic;

/**
 * What the playlist service last did, as kept in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Each group lists its in-progress state first, then its outcomes.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
