package com.pelvemex.MacDonald;

/**
 * The step Podcast30911_PlaylistManager is at, or the outcome of its last LOAD, EXPAND or SAVE.
 * The manager stores the name in shared preferences and sends it in the STATUS extra.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
