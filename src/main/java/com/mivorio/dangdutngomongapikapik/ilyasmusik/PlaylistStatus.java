package com.mivorio.dangdutngomongapikapik.ilyasmusik;

/**
 * What a playlist manager is doing or last did. Stored by name in its preferences and in the
 * STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Names are persisted, so renaming a constant makes stored values unreadable.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVED,
    ERROR_SAVING
}
