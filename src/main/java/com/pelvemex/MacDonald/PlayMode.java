package com.pelvemex.MacDonald;

/**
 * How the episode screen plays a remote track that is not cached: stream it, or download it first
 * and play the local copy. The names are the values stored under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
