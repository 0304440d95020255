/*
 * The stages of loading, expanding and saving a playlist, each with in-progress, success and error
 * outcomes, plus cancelled for loading and expanding.
 */
package com.ixlerel.dev5495.app665077;

/** Where the playlist manager stands with the playlist. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
