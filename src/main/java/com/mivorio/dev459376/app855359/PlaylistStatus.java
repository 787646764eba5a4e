/*
 * Lists each job's states in order: loading, then expanding, then saving, each as an in-progress
 * state followed by its outcomes.
 */
package com.mivorio.dev459376.app855359;

/*
 * The state of the playlist manager's last job, stored by name in its shared preferences and sent
 * in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Because states are stored by name, renaming a constant makes values stored under the old
     * name unreadable.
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
