/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one LOAD, EXPAND
 * or SAVE intent at a time. Each step records a LoadStatus both in a field and under the key
 * STATUS in a private SharedPreferences file, so other components can poll it through the static
 * readStatus helpers. Each outcome is also announced by a broadcast. The current playlist lives in
 * a static field: LOAD and EXPAND set it, and EXPAND and SAVE read it. A CANCEL intent is handled
 * on the main thread in onStartCommand, which marks the active file object and expander as
 * cancelled; onHandleIntent checks those marks once the work returns.
 */
package com.pelvemex.MacDonald;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30911_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance and can be read by other components through
     * getLoadedPlaylist after the service stops.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns this while onStartCommand and onDestroy read it
     * and change its state on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so every later LOAD or
     * EXPAND handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so setStatus must run before either one.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN ;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences are unavailable or no status has been stored yet;
     * valueOf throws IllegalArgumentException if the stored string is not a LoadStatus constant
     * name.
     */
    static LoadStatus readStatus(ContextWrapper context) {

        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.example.MacDonald.Podcast30911.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String name = preferences.getString(
                        "STATUS", LoadStatus.UNKNOWN.name());
                status = LoadStatus.valueOf(name);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING ||
                status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING ||
                status == LoadStatus.EXPANDING;
    }

    public Podcast30911_PlaylistManager() {
        super("Podcast30911_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread while the worker may still be inside loadPlaylist, savePlaylist or
     * the expander's build.
     */
    @Override
    public void onDestroy() {

        // cancel objects that are controlled by this service,
        // unless a save is in progress.
        if (status != LoadStatus.SAVING) {
            // A service status of SAVING leaves the file object alone so a write under way can
            // finish; otherwise a file that is loading or saving is marked CANCELLED.
            if (this.playlistFile != null) {
                boolean isLoading = playlistFile.state ==
                        Playlist.PlaylistFile.FileState.LOADING;
                boolean isSaving = playlistFile.state ==
                        Playlist.PlaylistFile.FileState.SAVING;
                if (isLoading || isSaving) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }

        if (this.expander != null) {
            boolean isRunning = expander.state ==
                    Playlist.PlaylistExpander.ExpandState.RUNNING;
            boolean isDone = expander.state ==
                    Playlist.PlaylistExpander.ExpandState.DONE;
            if (isRunning || isDone) expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL take effect while the
     * worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.MacDonald.Podcast30911.PlaylistManager.action.CANCEL".equals(action)) {
                // Set the cancellation flag.
                // Tell file loading object and expander to stop working.
                this.cancelled = true;
                if (this.playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // stop the service immediately
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super; when it reaches onHandleIntent, no action
        // branch matches it, so nothing more happens.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the IntentService worker thread, which handles queued intents one at a time, so the
     * three actions never overlap in this instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.example.MacDonald.Podcast30911.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.example.MacDonald.PlaylistManager.extra.FILENAME");
                // The default is one day. Zero or a negative value turns off the age check.
                final long maxAge = intent.getLongExtra(
                        "com.example.MacDonald.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);


                Playlist playlist = null;

                // A missing or empty filename fails at once with ERROR_LOADING; an empty string is
                // still passed on and shows up as the FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.example.MacDonald.Podcast30911.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast goes out, so receivers
                            // calling getLoadedPlaylist see the new playlist. The status stays at
                            // FRESH, set by loadPlaylist.
                            setLoadedPlaylist(playlist);
                            playlistLoadedIntent.putExtra(
                                    "com.example.MacDonald.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Broadcast with status and filename in intent extras
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(
                                "com.example.MacDonald.Podcast30911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist tells receivers why: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        errorIntent.putExtra("com.example.MacDonald.PlaylistManager.extra.STATUS",
                                status.name());
                        errorIntent.putExtra("com.example.MacDonald.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(errorIntent);
                    }
                }

            } else if ("com.example.MacDonald.Podcast30911.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(LoadStatus.EXPANDING);

                // Works on a snapshot of the static playlist; the static field is replaced only
                // after a successful build.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    Playlist newPlaylist = null;
                    final String playlistId = playlist.id;

                    // All four resource ids must be supplied: a missing extra yields 0, which is
                    // not a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            "com.example.MacDonald.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResId = intent.getIntExtra(
                            "com.example.MacDonald.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.example.MacDonald.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.example.MacDonald.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename = intent.getStringExtra(
                            "com.example.MacDonald.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so save then depends only on
                    // the flag; savePlaylist rejects the null filename and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(
                            "com.example.MacDonald.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building so that CANCEL and onDestroy can
                            // reach it from the main thread.
                            this.expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.listName);
                            if (expander != null) {

                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander gets the current playlist's lists, the resource
                                // arrays go in through setResources, and build returns the
                                // expanded playlist.
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;
                                newPlaylist = expander.setResources(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // broadcast the expanded playlist and save it if asked
                        setStatus(LoadStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.example.MacDonald.Podcast30911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(newPlaylist);
                            playlistExpandedIntent.putExtra(
                                    "com.example.MacDonald.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when nothing has been loaded yet; the broadcast carries only the
                    // status.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.example.MacDonald.Podcast30911.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.example.MacDonald.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH; otherwise it returns null with the
     * status set to NOT_FOUND, STALE or ERROR_LOADING. After a cancel, the status is left at
     * LOADING for the caller to change.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();

        if (this.playlistFile != null) {
            try {
                // Taken before load starts, so the file's timestamp is compared with the moment
                // the load began.
                long timeNow = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (playlistFile.isCancelled()) {

                } else {
                    boolean failed = playlistFile.state ==
                            Playlist.PlaylistFile.FileState.FAILED;
                    if (failed) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    } else {
                        long timeDelta = timeNow - playlistFile.timestamp;
                        // With maxAge at one day (86,400,000 ms) and a timestamp two days old,
                        // timeDelta is 172,800,000, so the file is STALE. A timestamp in the
                        // future makes timeDelta negative, which is also stale. With maxAge 0, the
                        // file is never stale.
                        boolean stale = maxAge > 0 && (timeDelta < 0 || timeDelta > maxAge);
                        if (stale) {
                            setStatus(LoadStatus.STALE);
                        } else {
                            playlist = new Playlist(playlistFile, this);
                            setStatus(LoadStatus.FRESH);
                        }
                    }
                }

            } catch (FileNotFoundException fileEx) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // save one of the plain vanilla or one of the expanded playlists to local storage
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(LoadStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                if (this.playlistFile != null) {

                    // The SAVING state is what onDestroy tests for; a CANCEL still overwrites it
                    // with CANCELLED.
                    playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;

                    DataOutputStream output = null;

                    try {
                        // openFileOutput writes to app-private storage, and MODE_PRIVATE replaces
                        // any existing file with the same name.
                        output = new DataOutputStream(
                                new BufferedOutputStream (
                                        openFileOutput(filename, MODE_PRIVATE)));
                        this.playlistFile.write(output);
                        playlistFile.state = Playlist.PlaylistFile.FileState.SAVED;

                    }  catch (IOException ioEx) {
                        // Marks the file FAILED and rethrows, so the finally block closes the
                        // stream before the outer catch turns this into ERROR_SAVING.
                        this.playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                        throw ioEx;

                    } finally {
                        if (output != null) {
                            output.flush();
                            output.close();
                        }
                    }

                    setStatus(LoadStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.MacDonald.Podcast30911.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                            "com.example.MacDonald.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                }
                return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        // invalid filename or failed save
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the worker thread waits until the status is on disk and a
     * readStatus call made afterwards sees the new value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;

        SharedPreferences preferences = this.getSharedPreferences(
                "com.example.MacDonald.Podcast30911.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat both extras
     * as optional; STATUS always comes from the current field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.MacDonald.Podcast30911.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.example.MacDonald.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra(
                    "com.example.MacDonald.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra(
                    "com.example.MacDonald.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }
}
