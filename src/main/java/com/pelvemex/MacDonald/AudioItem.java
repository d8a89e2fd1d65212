package com.pelvemex.MacDonald;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: an episode of a feed or a single entry of the playlist's lists. It is
 * Parcelable so AudioService can send the current item in its broadcasts.
 */
public class AudioItem implements Parcelable {

    public String url;
    public String title;
    public String description;
    /** The date as the feed wrote it; DateParser reads it. */
    public String pubDate;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public String artist;
    public String album;
    /** Set for entries whose track type is "live": a stream with no end that is never cached. */
    boolean liveStream;

    public AudioItem(String url, String title, String description) {
        this.url = url;
        this.title = title;
        this.description = description;
    }

    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
        artist = in.readString();
        album = in.readString();
        liveStream = in.readInt() != 0;
    }

    /** http and https URLs, which may be streamed or downloaded into the cache. */
    public boolean isRemote() {
        return hasScheme("http:") || hasScheme("https:");
    }

    public boolean isLocalFile() {
        return hasScheme("file:") || (url != null && url.startsWith("/"));
    }

    /** An android.resource:// URL of a raw resource in the app. */
    public boolean isResource() {
        return hasScheme("android.resource:");
    }

    public boolean isLiveStream() {
        return liveStream;
    }

    /** Two items are the same track when they play the same URL. */
    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    private boolean hasScheme(String scheme) {
        return url != null && url.regionMatches(true, 0, scheme, 0, scheme.length());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeInt(liveStream ? 1 : 0);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
