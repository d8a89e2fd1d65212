package com.pelvemex.MacDonald;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one podcast section, with the parallel lists (files, titles, descriptions,
 * trackTypes) it was built from. PlaylistExpander turns those lists into tracks and PlaylistFile
 * stores a playlist in the app's files.
 */
public class Playlist {

    /** Names the section the playlist belongs to; isSamePlaylist compares it. */
    public String id;
    public String listName;
    /** The screen that plays the tracks, and the section name; the episode screen checks both. */
    public String activityClassName;
    public String activityName;
    public String[] files = {};
    public String[] titles = {};
    public String[] descriptions = {};
    /** One word per entry: "rss" marks a feed, "live" a live stream; any other is one track. */
    public String[] trackTypes = {};
    /** Set by AudioService while it plays this playlist. */
    public volatile AudioService.State playbackState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    public Playlist(String id, String listName) {
        this.id = id;
        this.listName = listName;
    }

    /**
     * The playlist a PlaylistFile has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.listName);
        Playlist loaded = file.playlist;
        activityClassName = loaded.activityClassName;
        activityName = loaded.activityName;
        files = loaded.files;
        titles = loaded.titles;
        descriptions = loaded.descriptions;
        trackTypes = loaded.trackTypes;
        items.addAll(loaded.items);
    }

    public int size() {
        return items.size();
    }

    /** Returns null when the index is out of range. */
    public AudioItem getItem(int index) {
        return (index >= 0 && index < items.size()) ? items.get(index) : null;
    }

    /** Returns -1 until a track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes the track current; false, with nothing changed, when the index is out of range. */
    public boolean selectTrack(int index) {
        if (getItem(index) == null) return false;
        currentIndex = index;
        return true;
    }

    /** True for the same id holding the same tracks in the same order. */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null || id == null || !id.equals(other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    private static String at(String[] array, int index) {
        return (array != null && index < array.length) ? array[index] : null;
    }

    /**
     * Writes a playlist with its timestamp to a data stream and reads it back.
     */
    public static class PlaylistFile {

        public enum FileState { READY, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        private static final int VERSION = 1;

        /** Set from other threads: CANCELLED stops a load between tracks. */
        public volatile FileState state = FileState.READY;
        /** When the playlist was made; the manager measures the file's age from it. */
        public long timestamp;
        private final Playlist playlist;

        /** A file to load into. */
        public PlaylistFile() {
            this(new Playlist((String) null, null));
        }

        /** A file to save the playlist to, stamped with the time now. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            out.writeInt(VERSION);
            out.writeLong(timestamp);
            for (String text : new String[] {playlist.id, playlist.listName,
                    playlist.activityClassName, playlist.activityName}) {
                writeString(out, text);
            }
            for (String[] array : new String[][] {playlist.files, playlist.titles,
                    playlist.descriptions, playlist.trackTypes}) {
                out.writeInt(array.length);
                for (String text : array) writeString(out, text);
            }
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                for (String text : new String[] {item.url, item.title, item.description,
                        item.pubDate, item.artist, item.album}) {
                    writeString(out, text);
                }
                out.writeInt(item.duration);
                out.writeBoolean(item.liveStream);
            }
        }

        /**
         * Opens the file with openFileInput, which throws FileNotFoundException when it is absent.
         * A file of another format leaves the state FAILED; a cancel leaves it CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (in.readInt() != VERSION) {
                    state = FileState.FAILED;
                    return;
                }
                timestamp = in.readLong();
                playlist.id = readString(in);
                playlist.listName = readString(in);
                playlist.activityClassName = readString(in);
                playlist.activityName = readString(in);
                playlist.files = readArray(in);
                playlist.titles = readArray(in);
                playlist.descriptions = readArray(in);
                playlist.trackTypes = readArray(in);
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in));
                    item.pubDate = readString(in);
                    item.artist = readString(in);
                    item.album = readString(in);
                    item.duration = in.readInt();
                    item.liveStream = in.readBoolean();
                    playlist.items.add(item);
                }
                if (!isCancelled()) state = FileState.LOADED;
            } finally {
                in.close();
            }
        }

        private static void writeString(DataOutputStream out, String text) throws IOException {
            out.writeBoolean(text != null);
            if (text != null) out.writeUTF(text);
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static String[] readArray(DataInputStream in) throws IOException {
            String[] array = new String[in.readInt()];
            for (int i = 0; i < array.length; i++) array[i] = readString(in);
            return array;
        }
    }

    /**
     * Builds a new playlist from the entries of the public lists followed by the entries given to
     * setResources. A feed entry becomes one track per RSS item that has an enclosure; any other
     * entry becomes one track.
     */
    public static class PlaylistExpander {

        public enum ExpandState { READY, RUNNING, DONE, CANCELLED, FAILED }

        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final int TIMEOUT_MILLISECS = 15000;

        public volatile ExpandState state = ExpandState.READY;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private String[] resFiles, resTitles, resDescriptions, resTrackTypes;
        private final String id;
        private final String listName;
        /** Kept apart from state, which build would otherwise overwrite after a cancel. */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String listName) {
            this.id = id;
            this.listName = listName;
        }

        public PlaylistExpander setResources(String[] files, String[] titles,
                String[] descriptions, String[] trackTypes) {
            resFiles = files;
            resTitles = titles;
            resDescriptions = descriptions;
            resTrackTypes = trackTypes;
            return this;
        }

        /** Called from other threads; build stops at its next step. */
        public void cancel() {
            cancelled = true;
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Returns null when cancelled or when a feed cannot be fetched or parsed.
         */
        public Playlist build() {
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist(id, listName);
            playlist.files = join(files, resFiles);
            playlist.titles = join(titles, resTitles);
            playlist.descriptions = join(descriptions, resDescriptions);
            playlist.trackTypes = join(trackTypes, resTrackTypes);
            for (int i = 0; i < playlist.files.length; i++) {
                if (cancelled) return null;
                String type = at(playlist.trackTypes, i);
                if ("rss".equalsIgnoreCase(type)) {
                    if (!readFeed(playlist.files[i], playlist)) {
                        if (!cancelled) state = ExpandState.FAILED;
                        return null;
                    }
                } else {
                    AudioItem item = new AudioItem(playlist.files[i], at(playlist.titles, i),
                            at(playlist.descriptions, i));
                    item.liveStream = "live".equalsIgnoreCase(type);
                    playlist.items.add(item);
                }
            }
            if (cancelled) return null;
            state = ExpandState.DONE;
            return playlist;
        }

        /**
         * Adds the feed's items to the playlist: title, description, enclosure URL, pubDate,
         * itunes:duration, the author (itunes:author before a plain author) and the channel
         * title as album. False when the feed fails or the expander is cancelled.
         */
        private boolean readFeed(String url, Playlist playlist) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String album = null;
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                        event = parser.next()) {
                    if (cancelled) return false;
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        boolean core = "".equals(parser.getNamespace());
                        boolean itunes = ITUNES.equals(parser.getNamespace());
                        if (core && "item".equals(name)) {
                            item = new AudioItem(null, null, null);
                        } else if (item == null) {
                            // the first title outside the items is the channel's
                            if (core && "title".equals(name) && album == null) album = parser.nextText();
                        } else if (core && "enclosure".equals(name)) {
                            item.url = parser.getAttributeValue(null, "url");
                        } else if (itunes && "duration".equals(name)) {
                            item.duration = parseDuration(parser.nextText());
                        } else if ("author".equals(name) && (itunes || (core && item.artist == null))) {
                            item.artist = parser.nextText();
                        } else if (core && "title".equals(name)) {
                            item.title = parser.nextText();
                        } else if (core && "description".equals(name)) {
                            item.description = parser.nextText();
                        } else if (core && "pubDate".equals(name)) {
                            item.pubDate = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
                        item.album = album;
                        if (item.url != null) playlist.items.add(item);
                        item = null;
                    }
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                return false;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        /**
         * Seconds of an itunes:duration written as h:mm:ss, mm:ss or seconds; 0 when unreadable.
         */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        private static String[] join(String[] first, String[] second) {
            List<String> list = new ArrayList<>();
            if (first != null) Collections.addAll(list, first);
            if (second != null) Collections.addAll(list, second);
            return list.toArray(new String[0]);
        }
    }
}
