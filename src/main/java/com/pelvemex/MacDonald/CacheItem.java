package com.pelvemex.MacDonald;

import android.content.Context;

/**
 * One entry of the audio cache: the local file of a remote URI, its play progress (milliseconds),
 * its download status and whether the file was completely downloaded.
 */
public class CacheItem {
    /**
     * Download and playback state of an entry; each has its status line text (NONE has none).
     */
    public enum DownloadStatus {
        NONE(0),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        STREAMING(R.string.cache_status_streaming),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped);

        private final int textId;

        DownloadStatus(int textId) {
            this.textId = textId;
        }

        public String getDisplayText(Context context) {
            return textId == 0 ? "" : context.getString(textId);
        }
    }

    public String filePath = "";
    public int progress;
    public DownloadStatus status = DownloadStatus.NONE;
    public boolean completed;

    /**
     * A fresh entry: no file, no progress, status NONE, not completed.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
