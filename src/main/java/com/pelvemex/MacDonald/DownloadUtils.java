package com.pelvemex.MacDonald;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download steps of FileDownloader.
 */
public final class DownloadUtils {
    /**
     * Suffix of the file a download is written to until it is complete.
     */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Progress is reported each time this many more bytes have arrived, and at the end.
     */
    private static final long PROGRESS_STEP = 65536;

    private DownloadUtils() {
    }

    /**
     * Told the expected size (addBytes) and the bytes written so far (onProgress); onProgress
     * returns true to stop the transfer.
     */
    public interface ProgressCallback {
        boolean onProgress(long progressBytes);

        void addBytes(long byteCount);
    }

    /**
     * Opens an HTTP(S) connection and waits for the answer; an answer other than 2xx throws.
     * A null acceptHeader or userAgent is not sent.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            String message = "HTTP " + code + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /**
     * True when the answer's content type (without parameters such as charset) is one of types.
     */
    public static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        contentType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (contentType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body to file, through file + TEMP_SUFFIX so that file only ever holds a complete
     * download. A transfer stopped by the callback or failed leaves no file behind.
     */
    public static void writeToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        File part = new File(file.getPath() + TEMP_SUFFIX);
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            long length = connection.getContentLengthLong();
            if (length > 0) {
                callback.addBytes(length);
            }
            byte[] buffer = new byte[16384];
            long total = 0;
            long reported = 0;
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                total += count;
                if (total - reported >= PROGRESS_STEP) {
                    reported = total;
                    if (callback.onProgress(total)) {
                        return;
                    }
                }
            }
            if (callback.onProgress(total)) {
                return;
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }
}
