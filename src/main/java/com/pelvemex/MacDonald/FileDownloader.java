/*
 * An IntentService that takes queued intents one at a time on its worker thread, downloads a URL
 * to a file path for each, and reports each stage by broadcast: downloading at the start, progress
 * as bytes arrive, then downloaded, cancelled or error. A destination that is a directory gets a
 * file name guessed from the URL, and an existing file is kept unless overwrite is set. A cancel
 * arrives through onStartCommand on the main thread and reaches the running transfer through the
 * volatile cancelled flags on the service and its ProgressReporter, whose onProgress return value
 * reports it. A Wi-Fi lock is requested for the length of each transfer.
 */
package com.pelvemex.MacDonald;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when either argument is null or an IOException occurred, in which case an error
     * broadcast has already gone out. Otherwise it returns the destination file, either the
     * existing one or the one just written. A file name that cannot be determined throws
     * IllegalArgumentException to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite) {
        File file = null;

        if (fromUri != null && toPath != null) {
            File destination = new File(toPath);
            if (destination.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                destination = new File(destination, fileName);
            }

            // An existing file is downloaded again only when overwrite is set; otherwise it is
            // returned untouched.
            if (overwrite || !destination.exists()) {
                // Get a wifi lock.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // With reference counting off, the single release in the finally block
                        // frees the lock however many times it was acquired.
                        wifiLock.setReferenceCounted(false);

                        // acquire() may throw UnsupportedOperationException.
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    // The downloading broadcast goes out before any connection is opened and
                    // carries the resolved absolute path.
                    final String toPathAbsolutePath = destination.getAbsolutePath();

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPathAbsolutePath);
                    sendBroadcast(intent);

                    // A fresh reporter for each download is published through the volatile field
                    // so that onStartCommand and onDestroy can flag it.
                    progressReporter = new ProgressReporter(fromUri);

                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }

                    HttpURLConnection urlConnection = null;

                    try {
                        urlConnection = DownloadUtils.openConnection(fromUri, acceptHeader,
                                null, 30000, 60000);

                        if (urlConnection != null) {
                            // A null list skips the content-type check. A listed type becomes a
                            // FileNotFoundException, which the IOException handler below reports
                            // as an error broadcast.
                            if (unacceptableContentTypes == null ||
                                    !DownloadUtils.hasUnacceptableType(urlConnection, unacceptableContentTypes)) {
                                DownloadUtils.writeToFile(urlConnection, destination, progressReporter);
                            } else {
                                throw new FileNotFoundException("Unacceptable content-type.");
                            }
                        }

                        file = destination;
                    } catch (IOException e) {
                        // file stays null on this path, so onHandleIntent sends no downloaded
                        // broadcast.
                        e.printStackTrace();
                        broadcastError(fromUri, e.getMessage());
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                } finally {
                    // Runs in finally so the lock is freed even when the transfer throws.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                file = destination;
            }
        }

        return file;
    }

    /**
     * Reporter for the current transfer; written on the worker thread and flagged from the main
     * thread, hence volatile.
     */
    volatile ProgressReporter progressReporter;

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED_ACTION);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }

    /**
     * Flags cancellation on both the service and the active reporter before the superclass shuts
     * down, so a transfer still running can see the cancel.
     */
    @Override
    public void onDestroy() {
        cancelled = true;

        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    public static final String EXTRA_FROM_URI = "com.pelvemex.MacDonald.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.pelvemex.MacDonald.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.pelvemex.MacDonald.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pelvemex.MacDonald.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.pelvemex.MacDonald.extra.OVERWRITE";

    /**
     * Handled in onStartCommand with an optional FROM_URI extra that selects which download to
     * stop.
     */
    public static final String ACTION_CANCEL = "com.pelvemex.MacDonald.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADED_ACTION = "com.pelvemex.MacDonald.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING_ACTION = "com.pelvemex.MacDonald.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED_ACTION = "com.pelvemex.MacDonald.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS_ACTION = "com.pelvemex.MacDonald.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR_ACTION = "com.pelvemex.MacDonald.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_PROGRESS_BYTES = "com.pelvemex.MacDonald.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.pelvemex.MacDonald.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.pelvemex.MacDonald.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = "com.pelvemex.MacDonald.extra.AUTOPLAY";

    /**
     * Downloads the requested file on the worker thread and broadcasts the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and has nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in the shared field so onStartCommand can match cancel requests against the
        // download now running.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

            // Cancellation is checked before the file result, so a cancelled transfer reports
            // cancelled even if a file was produced.
            if (cancelled) {
                broadcastCancelled(fromUri);
            } else if (file != null) {
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(broadcastIntent);
            }
        } else {
            // A missing URI or path is reported as an error, and no download is attempted.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        }
    }

    /**
     * Handles cancel requests for the current download before passing the intent on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    // A cancel without a URI stops whatever is running. One with a non-empty URI
                    // stops only the matching download, and an empty URI matches nothing. The
                    // intent still goes to super, so onHandleIntent later receives it and returns
                    // early.
                    if (uri == null || (uri.length() > 0 && uri.equals(fromUri))) {
                        cancelled = true;
                        if (progressReporter != null) {
                            progressReporter.cancelled = true;
                        }

                        broadcastCancelled(fromUri);

                        stopSelf();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;

    /**
     * Callback to allow repeated calls to report on progress, etc.
     */
    private final class ProgressReporter implements DownloadUtils.ProgressCallback {
        private String fromUri;
        volatile boolean cancelled;
        /**
         * Running sum of the counts passed to addBytes, sent in each progress broadcast alongside
         * the current progress value.
         */
        private long totalBytes;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        /**
         * Broadcasts progress only while not cancelled, and returns the cancelled flag so the
         * caller can learn of a cancel.
         */
        @Override
        public boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(FileDownloader.BROADCAST_PROGRESS_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                sendBroadcast(broadcastIntent);
            }

            return cancelled;
        }

        @Override
        public void addBytes(long byteCount) {
            totalBytes += byteCount;
        }
    }
}
