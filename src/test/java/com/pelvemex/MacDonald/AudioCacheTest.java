/*
 * Tests the cache service against a JDK HttpServer on a free local port whose answer depends on
 * the path prefix: /slow waits on a latch, /missing returns 404 and /page is served as HTML. A
 * receiver registered in setUp records every cache broadcast in order, and last() reads the newest
 * one of a kind. Work the cache starts is pulled with startNext and finished by runNext, which
 * idles the IntentService worker looper and then the main looper, so each step completes before
 * the asserts. The cache service is created but neither started nor bound; tests call its methods
 * directly.
 */
package com.pelvemex.MacDonald;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelvemex.MacDonald.CacheItem.DownloadStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache as the episode screen drives it: AudioCacheService with FileDownloader
 * against a local HTTP server, AudioCacheSaver / AudioCacheLoader and FileDeleteTask.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions and extras are this prefix plus a name, as in PREFIX +
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String PREFIX = "com.pelvemex.MacDonald.";
    /**
     * 100000 bytes, filled with 7 in setUp, so a downloaded file can be compared byte for byte.
     */
    private static final byte[] BODY = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds /slow requests until cancelStopsARunningDownload or tearDown counts it down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system choose a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.startsWith("/slow")) {
                    // The result of await is ignored, so after 10 seconds a /slow request is
                    // answered like any other.
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            int code = path.startsWith("/missing") ? 404 : 200;
            // A /page path still gets 200 and the full body, only with an HTML content type;
            // rejectedAnswersEndInError expects that to end in ERROR.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // -1 sends no body for the 404; a 200 declares the exact body length.
            exchange.sendResponseHeaders(code, code == 200 ? BODY.length : -1);
            if (code == 200) {
                exchange.getResponseBody().write(BODY);
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // All seven cache broadcasts the tests read are listened for.
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // With the default category in the filter, broadcasts that add CATEGORY_DEFAULT still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releasing the latch first keeps a blocked /slow handler from holding the server while it
        // stops.
        gate.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleWorker(IntentService service) throws Exception {
        // IntentService keeps its worker looper in a private field; idling that looper finishes
        // the queued onHandleIntent before this returns.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
    }

    /** Starts the next service the app asked for, as Android would, without running its work. */
    private <T extends IntentService> ServiceController<T> startNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Checks that the service started next is the expected one, so a wrong order of started
        // work fails here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Start id 1 with flags 0; the intent is queued on the worker but not yet handled.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Runs the next started service to its end and delivers its broadcasts. */
    private void runNext(Class<? extends IntentService> type) throws Exception {
        // The worker runs first; the broadcasts it sends reach the receiver only when the main
        // looper is idled after it.
        idleWorker(startNext(type).get());
        idleMain();
    }

    private Intent last(String action) {
        // Scans from the newest, so a test that sends several of one kind reads the latest; null
        // when none arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((PREFIX + "AudioCache.broadcast." + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private String download(String name, boolean autoPlay) throws Exception {
        String from = url(name);
        assertTrue(cache.downloadFile(from, false, autoPlay));
        // The download is queued at once, before any downloader work has run.
        assertEquals(DownloadStatus.QUEUED, cache.getStatus(from));
        runNext(FileDownloader.class);
        return from;
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolder() throws Exception {
        String from = download("ep1.mp3", false);
        assertEquals(DownloadStatus.DOWNLOADED, cache.getStatus(from));
        assertTrue(cache.isCached(from));
        File file = new File(cache.getFilePath(from));
        assertEquals(new File(cache.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // The temporary file is gone once the download is moved into the cache folder.
        assertFalse(new File(cache.getTempPath(from)).exists());
        Intent downloaded = last("DOWNLOADED");
        assertEquals(from, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", true));
    }

    @Test
    public void downloadAndPlayCarriesAutoplayAndThenServesTheCachedCopy() throws Exception {
        String from = download("ep2.mp3", true);
        assertTrue(last("DOWNLOADED").getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        // A second request for a completed file starts no downloader; it answers ALREADY_IN_CACHE
        // at once and keeps the autoplay flag.
        assertTrue(cache.downloadFile(from, false, true));
        idleMain();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(DownloadStatus.READY, cache.getStatus(from));
        Intent already = last("ALREADY_IN_CACHE");
        assertEquals(cache.getFilePath(from), already.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(already.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String from = url("slow.mp3");
        assertTrue(cache.downloadFile(from, false, false));
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        // The HTTP request runs on the worker thread, so the status is polled up to 500 times
        // every 10 ms, about 5 seconds, idling the main looper each time so status updates land.
        for (int i = 0; i < 500 && cache.getStatus(from) != DownloadStatus.DOWNLOADING; i++) {
            Thread.sleep(10);
            idleMain();
        }
        assertEquals(DownloadStatus.DOWNLOADING, cache.getStatus(from));
        cache.cancelDownload(from);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // The cancel intent goes to the same downloader instance as start id 2 while its first
        // request is still blocked, and the status reads CANCELLED before the worker ends.
        downloader.withIntent(cancel).startCommand(0, 2);
        idleMain();
        assertEquals(DownloadStatus.CANCELLED, cache.getStatus(from));
        assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
        // Releasing the latch lets the blocked request finish; afterwards neither the target nor
        // the temporary file exists.
        gate.countDown();
        idleWorker(downloader.get());
        assertFalse(new File(cache.getFilePath(from)).exists());
        assertFalse(new File(cache.getTempPath(from)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String from = download("ep3.mp3", false);
        File file = new File(cache.getFilePath(from));
        // AsyncTask background work now runs inline on the calling thread, so only the main looper
        // must be idled for the delete's result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(cache.deleteCachedFile(from));
        idleMain();
        assertFalse(file.exists());
        assertFalse(cache.isCached(from));
        // After a delete the item returns to READY, not DOWNLOADED.
        assertEquals(DownloadStatus.READY, cache.getStatus(from));
        assertEquals(from, last("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));

        // a delete still running when the service goes away ends without it
        from = download("ep5.mp3", false);
        file = new File(cache.getFilePath(from));
        assertTrue(cache.deleteCachedFile(from));
        // onDestroy comes before the main looper runs the delete's result; the file is still
        // removed.
        cache.onDestroy();
        idleMain();
        assertFalse(file.exists());
    }

    @Test
    public void rejectedAnswersEndInError() throws Exception {
        // An HTML answer and a 404 both end in ERROR, with no file and no DOWNLOADED broadcast.
        for (String name : new String[]{"page.mp3", "missing.mp3"}) {
            String from = download(name, false);
            assertEquals(DownloadStatus.ERROR, cache.getStatus(from));
            assertFalse(cache.isCached(from));
            assertFalse(new File(cache.getFilePath(from)).exists());
            assertNull(last("DOWNLOADED"));
        }
        // The last ERROR comes from missing.mp3 and carries the HTTP code in its FILE extra.
        assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.FILE").contains("404"));
    }

    @Test
    public void selectItemSavesTheLoadedCacheBeforeLoadingAnother() throws Exception {
        String from = url("ep4.mp3");
        // With nothing loaded, selecting a file only loads it; with a file loaded, the saver for
        // the current file is started before the loader for the new one, which the runNext order
        // checks.
        cache.selectItem("a.dat");
        runNext(AudioCacheLoader.class);
        assertEquals("a.dat", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        cache.setFilePath(from, "/x/ep4.mp3");
        cache.setItemState(from, 1234, DownloadStatus.DOWNLOADED);
        cache.setCompleted(from, true);

        cache.selectItem("b.dat");
        runNext(AudioCacheSaver.class);
        assertEquals("a.dat", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        runNext(AudioCacheLoader.class);
        assertEquals("b.dat", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        // An entry set while a.dat was loaded is absent after switching to b.dat.
        assertFalse(cache.hasItem(from));

        // Selecting a.dat again saves b.dat first, then restores progress 1234, the status, the
        // completed flag and the path stored earlier.
        cache.selectItem("a.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        assertEquals(1234, cache.getProgress(from));
        assertEquals(DownloadStatus.DOWNLOADED, cache.getStatus(from));
        assertTrue(cache.isCached(from));
        assertEquals("/x/ep4.mp3", cache.getFilePath(from));
    }

    @Test
    public void unreadableCacheFileLoadsAsError() throws Exception {
        try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            // Five bytes the loader cannot read as a cache; it reports ERROR with an empty FILE
            // extra and sends no LOADED.
            out.write(new byte[]{0, 0, 0, 1, 0});
        }
        cache.loadCache("bad.dat");
        runNext(AudioCacheLoader.class);
        assertNull(last("LOADED"));
        assertEquals("", last("ERROR").getStringExtra(PREFIX + "extra.FILE"));
    }

    @Test
    public void resultsForOtherCacheFilesAreIgnored() throws Exception {
        // The service waits on a.dat, so the SAVED and LOADED results sent here for b.dat leave no
        // broadcast record and do not merge the other map's entry.
        cache.saveCache("a.dat");
        AudioCacheMap other = new AudioCacheMap();
        other.setProgress("u", 5);
        app.sendBroadcast(new Intent(AudioCacheSaver.BROADCAST_SAVED_ACTION).putExtra(AudioCacheSaver.EXTRA_FILENAME, "b.dat"));
        app.sendBroadcast(new Intent(AudioCacheLoader.BROADCAST_LOADED_ACTION).putExtra(AudioCacheLoader.EXTRA_FILENAME, "b.dat")
                .putExtra(AudioCacheLoader.EXTRA_AUDIO_CACHE, other));
        idleMain();
        assertNull(last("SAVED"));
        assertNull(last("LOADED"));
        assertFalse(cache.hasItem("u"));
    }

    @Test
    public void filePathsAreStableUniqueAndKeepTheExtension() {
        AudioCacheMap map = new AudioCacheMap();
        // The same URL always gives the same path, another URL a different one; the name is hex
        // digits and dashes in the cache folder, keeping .mp3 while the query is dropped.
        String path = map.createFilePath("http://h/a%20b/ep.mp3?x=1");
        assertEquals(path, map.createFilePath("http://h/a%20b/ep.mp3?x=1"));
        assertNotEquals(path, map.createFilePath("http://h/other/ep.mp3?x=1"));
        File file = new File(path);
        assertEquals(map.getCacheDirPath(), file.getParent());
        assertTrue(file.getName(), file.getName().matches("[0-9a-f-]+\\.mp3"));
    }

    @Test
    public void listenerHearsOnlyRealStatusChanges() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setListener((uri, status) -> heard.add(uri + " " + status));
        // Progress alone does not notify, repeating the same status notifies once, and
        // setItemState notifies for its status change while also setting progress.
        map.setProgress("u", 10);
        map.setStatus("u", DownloadStatus.DOWNLOADING);
        map.setStatus("u", DownloadStatus.DOWNLOADING);
        map.setItemState("u", 20, DownloadStatus.DOWNLOADED);
        assertEquals(Arrays.asList("u DOWNLOADING", "u DOWNLOADED"), heard);
        assertEquals(20, map.getProgress("u"));
    }
}
