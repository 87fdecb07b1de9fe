package com.peldevia.melodies.watermelodies.streesrelief;

/**
 * Status of the work of a playlist manager, kept where its callers can read it.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have an in-progress state followed by its outcomes.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
