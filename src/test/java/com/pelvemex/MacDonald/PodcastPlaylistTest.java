/*
 * Drives the playlist service under Robolectric with LOAD, SAVE, EXPAND and CANCEL intents, then
 * checks the status it stores, the broadcast it sends and the playlist it leaves loaded. Each job
 * goes through run(), which builds and starts the service and then idles its worker looper and the
 * main looper, so the job and what it posts finish before any assert. writeFile puts saved
 * playlists on disk, and serve answers feed requests from a local HttpServer. expand seeds the
 * static loaded playlist that an EXPAND works on. tearDown stops the server and clears that static
 * playlist so it cannot leak into the next test.
 */
package com.pelvemex.MacDonald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The playlist manager's jobs, the episode list that drives it, and the rules below them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPlaylistTest {

    /**
     * Prefix of the manager's action and broadcast names; tests append "action.X" or "broadcast.X"
     * to it.
     */
    private static final String M = "com.example.MacDonald.Podcast30911.PlaylistManager.";
    /**
     * Prefix of the intent extra keys, such as FILENAME and STATUS.
     */
    private static final String X = "com.example.MacDonald.PlaylistManager.extra.";
    /**
     * Three episodes with three duration forms (h:m:s, m:s and bare seconds) and different author
     * tags, plus one item with no enclosure. The expand test expects four entries: three episodes
     * and the resource entry, so the enclosure-less item adds none.
     */
    private static final String FEED = "<rss xmlns:itunes='http://www.itunes.com/dtds/podcast-1.0.dtd'>"
            + "<channel><title>Show</title><image><title>Logo</title></image>"
            + item(1, "1:02:03", "<author>a@host</author><itunes:author>Host</itunes:author>")
            + item(2, "02:05", "<author>Plain</author>") + item(3, "45", "")
            + "<item><title>No audio</title></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private Podcast30911_PlaylistManager manager;
    private HttpServer server;

    /**
     * Builds item n with title Tn, description Dn, an enclosure at e<n>.mp3 and a fixed pubDate;
     * authors is inserted as given, so a caller can pass tags or an empty string.
     */
    private static String item(int n, String duration, String authors) {
        return "<item><title>T" + n + "</title><description>D" + n + "</description>"
                + "<enclosure url='http://host/e" + n + ".mp3' type='audio/mpeg'/>"
                + "<pubDate>Mon, 06 Jan 2025 10:00:00 GMT</pubDate><itunes:duration>" + duration
                + "</itunes:duration>" + authors + "</item>";
    }

    @After
    public void tearDown() {
        // Only tests that call serve set server.
        if (server != null) server.stop(0);
        // The loaded playlist is static, so it would otherwise survive into the next test.
        Podcast30911_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Runs one intent through the manager and returns the status it left in preferences. */
    private LoadStatus run(Intent intent) {
        ServiceController<Podcast30911_PlaylistManager> controller =
                Robolectric.buildService(Podcast30911_PlaylistManager.class, intent);
        manager = controller.get();
        controller.create().startCommand(0, 1);
        // The service handles the intent on its own looper, taken from the mServiceLooper field by
        // reflection; idling it runs the job, and idling the main looper then flushes what the job
        // posted there.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return Podcast30911_PlaylistManager.readStatus(app);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Fails if nothing was broadcast; the latest broadcast is the result of the job just run.
        return sent.get(sent.size() - 1);
    }

    /** A playlist of single tracks, built without a feed. */
    private static Playlist tracks(String... urls) {
        // Only files and titles are set, and each URL also serves as its own title.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast30911", "Podcast");
        expander.files = urls;
        expander.titles = urls;
        return expander.build();
    }

    private void writeFile(String filename, long age) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(tracks("http://host/1.mp3", "http://host/2.mp3", "http://host/3.mp3"));
        // Moves the file's timestamp back by age milliseconds, so a load sees the file as that
        // old.
        file.timestamp -= age;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(filename, 0))) {
            file.write(out);
        }
    }

    /** Serves one feed on an ephemeral port; onRequest runs before the answer. */
    private String serve(int code, String body, Runnable onRequest) throws Exception {
        // Port 0 lets the system pick a free port, and the returned URL is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Runs on the server's thread before the reply is sent, so cancelStopsAnExpansion can
            // send CANCEL while the manager is still waiting for the feed.
            if (onRequest != null) onRequest.run();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    /**
     * Sets a starting playlist whose own entry is the feed at url, and returns an EXPAND intent.
     * The podcast's resource entry (the setting's URL) gets the titles array as track types, so
     * it is no feed and stays one track after the feed's episodes.
     */
    private Intent expand(String url) {
        Playlist start = new Playlist("Podcast30911", "Podcast");
        start.files = new String[] {url};
        // The "rss" track type marks this single entry as the feed that the EXPAND replaces with
        // episodes.
        start.trackTypes = new String[] {"rss"};
        Podcast30911_PlaylistManager.setLoadedPlaylist(start);
        return new Intent(M + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Podcast30911_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Podcast30911_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast30911_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast30911_titles);
    }

    @Test
    public void loadFreshFile() throws Exception {
        writeFile("p.dat", 1000);
        // An age of 1000 ms should give FRESH; getItem(1) is the second of the three URLs that
        // writeFile wrote.
        assertEquals(LoadStatus.FRESH, run(new Intent(M + "action.LOAD").putExtra(X + "FILENAME", "p.dat")));
        assertEquals(M + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals("http://host/2.mp3", Podcast30911_PlaylistManager.getLoadedPlaylist().getItem(1).url);
    }

    @Test
    public void loadStaleOrForeignFile() throws Exception {
        // 86,400,000 + 60,000 ms makes the file one day and one minute old, which the test expects
        // to be STALE.
        writeFile("p.dat", 86400000L + 60000);
        assertEquals(LoadStatus.STALE, run(new Intent(M + "action.LOAD").putExtra(X + "FILENAME", "p.dat")));
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(X + "STATUS"));

        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.dat", 0))) {
            // A file holding only the int -1 is not a readable playlist, so LOAD should report
            // ERROR_LOADING.
            out.writeInt(-1);
        }
        assertEquals(LoadStatus.ERROR_LOADING, run(new Intent(M + "action.LOAD").putExtra(X + "FILENAME", "p.dat")));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(X + "STATUS"));
    }

    @Test
    public void saveWritesTheLoadedPlaylist() throws Exception {
        Playlist saved = tracks("http://host/a.mp3", "file:///sdcard/b.mp3");
        saved.activityName = "Podcast30911";
        Podcast30911_PlaylistManager.setLoadedPlaylist(saved);
        assertEquals(LoadStatus.SAVED, run(new Intent(M + "action.SAVE").putExtra(X + "FILENAME", "s.dat")));
        assertEquals(M + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());

        // Reads back the file that SAVE wrote and rebuilds a Playlist from it to compare with the
        // original.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "s.dat");
        Playlist loaded = new Playlist(file, app);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals("Podcast30911", loaded.activityName);
        assertTrue(loaded.getItem(1).isLocalFile());
    }

    @Test
    public void expandTurnsFeedItemsIntoEpisodes() throws Exception {
        assertEquals(LoadStatus.EXPANDED, run(expand(serve(200, FEED, null))));
        assertEquals(M + "broadcast.PLAYLIST_EXPANDED", lastBroadcast().getAction());
        Playlist playlist = Podcast30911_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("http://host/e1.mp3", first.url);
        // The artist comes from itunes:author ("Host") rather than <author>, and the album is the
        // channel title ("Show"), not the image title ("Logo").
        assertEquals("T1 D1 Host Show Mon, 06 Jan 2025 10:00:00 GMT",
                first.title + " " + first.description + " " + first.artist + " " + first.album + " " + first.pubDate);
        // "1:02:03" gives 3600 + 120 + 3 = 3723 seconds; "02:05" gives 125; a bare "45" stays 45.
        // Item 2 has only <author>, so its artist is "Plain".
        assertEquals(3723, first.duration);
        assertEquals(125, playlist.getItem(1).duration);
        assertEquals("Plain", playlist.getItem(1).artist);
        assertEquals(45, playlist.getItem(2).duration);
        // The last entry is the resource entry, whose URL is the feed_url string.
        assertEquals(app.getString(R.string.Podcast30911_feed_url), playlist.getItem(3).url);
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // CANCEL arrives from the server thread in the middle of the request, with start id 2, so
        // the expansion is already running when it is cancelled.
        String url = serve(200, FEED, () -> manager.onStartCommand(new Intent(M + "action.CANCEL"), 0, 2));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, run(expand(url)));
        assertEquals(M + "broadcast.ERROR", lastBroadcast().getAction());
    }

    @Test
    public void feedThatFailsGivesErrorExpanding() throws Exception {
        // A 404 reply, whatever its body, should end the job with ERROR_EXPANDING and an ERROR
        // broadcast that carries the status.
        assertEquals(LoadStatus.ERROR_EXPANDING, run(expand(serve(404, "gone", null))));
        assertEquals(M + "broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(X + "STATUS"));
    }

    @Test
    public void parsesFeedDates() {
        // The second result is 3,600,000 ms earlier, because 10:00 at +0100 is 09:00 GMT. A
        // leading space and missing seconds still parse, while text that is not a date gives null.
        assertEquals(1736157600000L, DateParser.parse("Mon, 06 Jan 2025 10:00:00 GMT").getTime());
        assertEquals(1736154000000L, DateParser.parse(" 06 Jan 2025 10:00 +0100").getTime());
        assertNull(DateParser.parse("2025-01-06 yesterday"));
    }

    @Test
    public void listShowsSavedEpisodesAndOpensOne() throws Exception {
        // Setting up the activity starts a LOAD intent, and the test writes its saved file under
        // the filename that intent names.
        Podcast30911 activity = Robolectric.buildActivity(Podcast30911.class).setup().get();
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(M + "action.LOAD", load.getAction());
        // Age 0 gives a fresh file of three tracks, which the list should show as three rows.
        writeFile(load.getStringExtra(X + "FILENAME"), 0);
        run(load);

        ListView list = (ListView) activity.findViewById(R.id.podcast_list);
        assertEquals(3, list.getAdapter().getCount());
        // Clicking position 2 should open the episode screen with TRACK_INDEX 2.
        list.performItemClick(null, 2, 2);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast30911_Episode.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void listWithoutSavedPlaylistExpandsTheFeedOnce() {
        Podcast30911 activity = Robolectric.buildActivity(Podcast30911.class).setup().get();
        // No file has been written, so LOAD reports NOT_FOUND and the activity goes on to start an
        // EXPAND.
        assertEquals(LoadStatus.NOT_FOUND, run(shadowOf(app).getNextStartedService()));

        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(M + "action.EXPAND", expand.getAction());
        // Unlike the expand helper, the activity passes its own track_types array and asks for a
        // save after expanding.
        assertEquals(R.array.Podcast30911_track_types, expand.getIntExtra(X + "TRACK_TYPES_RES_ID", 0));
        assertTrue(expand.getBooleanExtra(X + "SAVE_AFTER_EXPANDING", false));
        assertEquals(Podcast30911_Episode.class.getName(),
                Podcast30911_PlaylistManager.getLoadedPlaylist().activityClassName);

        // the ERROR of a failed expansion shows the error and sends nothing more
        app.sendBroadcast(new Intent(M + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT));
        // Idling the main looper delivers the ERROR broadcast to the activity before the checks
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.Podcast30911_load_error),
                ((TextView) activity.findViewById(R.id.podcast_status)).getText().toString());
    }
}
