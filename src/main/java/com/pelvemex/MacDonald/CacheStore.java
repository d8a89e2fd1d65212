package com.pelvemex.MacDonald;

/**
 * The audio download cache: one entry per remote URI, with its local file path, play progress
 * (milliseconds), download status and completed flag.
 */
public interface CacheStore {
    CacheItem getCacheItem(String fromURI);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String fromURI, int amount);

    void setItemState(String fromURI, int amount, CacheItem.DownloadStatus status);

    void setStatus(String fromURI, CacheItem.DownloadStatus status);

    void setFilePath(String fromURI, String filePath);

    void setCompleted(String fromURI, boolean isCompleted);

    boolean hasItem(String fromURI);

    boolean isCached(String fromURI);

    int getProgress(String fromURI);

    CacheItem.DownloadStatus getStatus(String fromURI);

    String getFilePath(String fromURI);

    String getTempPath(String fromURI);

    String createFilePath(String fromURI);
}
