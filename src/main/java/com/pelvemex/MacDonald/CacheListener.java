package com.pelvemex.MacDonald;

/**
 * Told of each status change of a cache entry.
 */
public interface CacheListener {
    void onStatusChanged(String fromURI, CacheItem.DownloadStatus status);
}
