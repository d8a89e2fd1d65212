package com.pelvemex.MacDonald;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheStore kept in memory: entries by remote URI. Setters create the entry they need. It
 * travels between services as a Parcelable and is written to a file by AudioCacheSaver.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * Stands for "no map yet"; AudioCacheService replaces it with a fresh map before use.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    /**
     * The downloads folder: an app folder in the shared podcasts directory, or null when there is
     * no external storage at all.
     */
    static File getCacheDir() {
        File podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
        return podcasts == null ? null : new File(podcasts, "MacDonald");
    }

    private CacheItem item(String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromURI, item);
        }
        return item;
    }

    @Override
    public CacheItem getCacheItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        File dir = getCacheDir();
        return dir == null ? "" : dir.getAbsolutePath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromURI, int amount) {
        item(fromURI).progress = amount;
    }

    @Override
    public void setItemState(String fromURI, int amount, CacheItem.DownloadStatus status) {
        setProgress(fromURI, amount);
        setStatus(fromURI, status);
    }

    /**
     * The listener hears only real changes, so setting the status an entry already has (as the
     * episode screen does after DOWNLOADED, or a second CANCELLED report) tells nobody.
     */
    @Override
    public void setStatus(String fromURI, CacheItem.DownloadStatus status) {
        CacheItem item = item(fromURI);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromURI, status);
            }
        }
    }

    @Override
    public void setFilePath(String fromURI, String filePath) {
        item(fromURI).filePath = filePath;
    }

    @Override
    public void setCompleted(String fromURI, boolean isCompleted) {
        item(fromURI).completed = isCompleted;
    }

    @Override
    public boolean hasItem(String fromURI) {
        return items.containsKey(fromURI);
    }

    /**
     * Cached means completely downloaded; whether the file is still on disk is the caller's check.
     */
    @Override
    public boolean isCached(String fromURI) {
        return getCacheItem(fromURI).completed;
    }

    @Override
    public int getProgress(String fromURI) {
        return getCacheItem(fromURI).progress;
    }

    @Override
    public CacheItem.DownloadStatus getStatus(String fromURI) {
        return getCacheItem(fromURI).status;
    }

    @Override
    public String getFilePath(String fromURI) {
        return getCacheItem(fromURI).filePath;
    }

    /**
     * Where DownloadUtils.writeToFile puts the bytes until the download is complete.
     */
    @Override
    public String getTempPath(String fromURI) {
        String filePath = getFilePath(fromURI);
        return filePath.length() > 0 ? filePath + DownloadUtils.TEMP_SUFFIX : "";
    }

    /**
     * A name made from the whole URI (the same URI always gives the same name, other URIs other
     * names) with the extension of the URI's file, in the cache folder.
     */
    @Override
    public String createFilePath(String fromURI) {
        String name = UUID.nameUUIDFromBytes(fromURI.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromURI);
        if (extension != null && extension.length() > 0) {
            name += "." + extension;
        }
        return new File(getCacheDirPath(), name).getAbsolutePath();
    }

    /**
     * The file format of AudioCacheSaver: the entry count, then each entry's URI, path, progress,
     * status name and completed flag.
     */
    void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.completed);
        }
    }

    /**
     * Reads what writeTo wrote; an unknown status name throws IllegalArgumentException.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            item.status = CacheItem.DownloadStatus.valueOf(in.readUTF());
            item.completed = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel carries the bytes of the file format, so the two never drift apart.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
