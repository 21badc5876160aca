/*
 * The steps a manager's playlist goes through, loading, expanding and saving, each with its
 * outcomes.
 */
package com.mivorio.dev663676.app705449;

/** Where a playlist manager stands with its playlist; kept in its preferences under "STATUS" by name(). */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
