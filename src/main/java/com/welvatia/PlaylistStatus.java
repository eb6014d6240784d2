package com.welvatia;

/**
 * What a playlist manager last did or is doing; stored by name in its shared preferences and sent
 * with its NOT_LOADED and ERROR broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant makes stored values unreadable.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
