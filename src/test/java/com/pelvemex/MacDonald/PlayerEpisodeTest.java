/*
 * Builds a three-item Podcast30911 playlist, marks it as the loaded one and gives the media player
 * shadow 60-second info for the two stream URLs and one local path, while BAD gets none. One
 * AudioCacheService and one AudioService are created and registered for their START bind actions,
 * so every screen opened by open() talks to these instances. Clicks and menu picks pass the
 * intents the screen starts to AudioService through deliver(), then idle the main looper; tests
 * then compare view texts with the services' state.
 */
package com.pelvemex.MacDonald;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode screen with AudioService and AudioCacheService bound to it, as the system would bind
 * them; the intents the screen starts are handed to the service by deliver().
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerEpisodeTest {
    private static final String P = "com.pelvemex.MacDonald.";
    /**
     * BAD gets no media info in setUp, so the player shadow cannot prepare it;
     * anUnplayableSourceEndsInAnError relies on this.
     */
    private static final String U1 = "http://127.0.0.1/e1.mp3", U2 = "http://127.0.0.1/e2.mp3", BAD = "http://127.0.0.1/bad.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private AudioCacheService cache;
    private AudioService audio;
    private Podcast30911_Episode screen;

    @Before
    public void setUp() {
        for (String url : new String[] { U1, U2, "/cache/e1.mp3" }) {
            // A 60000 ms duration with no preparation delay; theEndOfATrackPlaysTheNextOne
            // advances 61 seconds to pass the end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast30911", "Podcast");
        expander.files = new String[] { U1, U2, BAD };
        expander.titles = new String[] { "Ep 1", "Ep 2", "Ep 3" };
        expander.descriptions = new String[] { "About one", "About two", "About three" };
        playlist = expander.build();
        AudioItem first = playlist.getItem(0);
        // Only the first item has a date, a 125-second duration shown as "2:05" and an artist,
        // which the details and share tests read.
        first.pubDate = "Mon, 06 Jan 2025 10:00:00 GMT";
        first.duration = 125;
        first.artist = "Host";
        Podcast30911_PlaylistManager.setLoadedPlaylist(playlist);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(AudioCacheService.class, P + "AudioCache.action.START", cache);
        audio = Robolectric.buildService(AudioService.class).create().get();
        bind(AudioService.class, P + "audio.action.START", audio);
    }

    @After
    public void tearDown() {
        // The loaded playlist is static, so it is cleared for the tests that follow.
        Podcast30911_PlaylistManager.setLoadedPlaylist(null);
    }

    private void bind(Class<? extends Service> type, String action, Service service) {
        // Registered before any screen opens, because the screen binds while it is set up.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(null));
    }

    private void open(int track) {
        // After setup, idle() runs the bind callbacks and posted updates before any assertion.
        screen = Robolectric.buildActivity(Podcast30911_Episode.class,
                new Intent(app, Podcast30911_Episode.class).putExtra("TRACK_INDEX", track)).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents started for AudioService to it, without running what they post. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are dropped; the loop empties the queue of started
            // services.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Called directly so the instance the screen is bound to gets the command; work it
                // posts waits for the next idle().
                audio.onStartCommand(intent, 0, 1);
            }
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
        idle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
        idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> contextMenu() {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the play button's context menu the way a long press would.
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void opensTheEpisodeWithItsDetails() {
        open(0);
        assertEquals("Ep 1", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
        assertTrue(text(R.id.date_text), text(R.id.date_text).startsWith("Jan 6"));
        assertEquals("About one", text(R.id.description_text));
        assertEquals("2:05", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // opened without a track, the screen shows none and keeps running
        open(-1);
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.download).isVisible());
    }

    @Test
    public void playStreamsTheTrack() {
        open(0);
        screen.findViewById(R.id.play).performClick();
        // The status text changes on the click itself, before the intent reaches the service.
        assertEquals("Streaming", text(R.id.status_text));
        deliver();
        idle();
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(AudioService.State.Playing, playlist.playbackState);
        assertTrue(audio.isStreaming());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void pauseThenPlayResumesWhereItWas() {
        open(0);
        click(R.id.play);
        // Moves the main looper's clock 5 seconds, so the playing position reaches at least 5000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, audio.getState());
        assertEquals("Paused", text(R.id.status_text));
        assertTrue(shown(R.id.play));
        int position = audio.getCurrentPosition();
        assertTrue(position >= 5000);
        screen.findViewById(R.id.play).performClick();
        deliver();
        // resumed at once, without preparing the track again
        assertEquals(AudioService.State.Playing, audio.getState());
        // The position is unchanged right after resuming, so the track was not prepared again.
        assertEquals(position, audio.getCurrentPosition());
        idle();
        assertEquals("Playing", text(R.id.status_text));
        menu(R.id.stop);
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void stopFromTheMenuEndsPlayback() {
        open(0);
        click(R.id.play);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertFalse(audio.isPrepared());
        assertEquals("", text(R.id.status_text));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        open(0);
        click(R.id.play);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser true, as for a drag; the seek also stores 30000 as the cache progress under the
        // track URL.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, cache.getProgress(U1));
    }

    @Test
    public void shareSendsTheEpisodeText() {
        open(0);
        menu(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The pubDate of the first item appears as "Jan 6, 2025" next to the artist.
        assertEquals("Listening to Ep 1 (Host, Jan 6, 2025) " + U1, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuOffersWhatTheStateAllows() {
        open(0);
        // Stopped offers three items; playing adds Pause, Stop and Rewind; paused drops Stream and
        // Pause.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), contextMenu());
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Pause", "Stop", "Rewind"), contextMenu());
        click(R.id.pause);
        assertEquals(Arrays.asList("Download and play", "Download", "Stop", "Rewind"), contextMenu());
    }

    @Test
    public void anUnplayableSourceEndsInAnError() {
        open(2);
        click(R.id.play);
        assertTrue(sent(P + "broadcast.ERROR"));
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals("Error", text(R.id.status_text));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aDownloadedCopyPlaysInsteadOfTheStream() {
        // U1 is marked completed at a local path that has media info, so play uses that file and
        // the delete item shows.
        cache.setFilePath(U1, "/cache/e1.mp3");
        cache.setCompleted(U1, true);
        open(0);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertTrue(audio.isPlayingLocalFile());
        assertEquals("Playing", text(R.id.status_text));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void theEndOfATrackPlaysTheNextOne() {
        open(0);
        click(R.id.play);
        // 61 seconds passes the 60000 ms duration, so completion starts the second item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, audio.trackIndex);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(sent(P + "broadcast.TRACK_CHANGED"));
        assertEquals("Ep 2", text(R.id.title_text));
        assertEquals(AudioService.State.Playing, audio.getState());
    }

    @Test
    public void stateChangesOfOtherPlayersOrItemsResetTheControls() {
        open(0);
        click(R.id.play);
        // Player type 1 with the current item, or type 2 with another item, resets the controls to
        // play; type 2 with the current item shows pause.
        app.sendBroadcast(state(1, playlist.getItem(0)));
        idle();
        assertTrue(shown(R.id.play));
        app.sendBroadcast(state(2, playlist.getItem(0)));
        idle();
        assertTrue(shown(R.id.pause));
        app.sendBroadcast(state(2, playlist.getItem(1)));
        idle();
        assertTrue(shown(R.id.play));
    }

    private static Intent state(int playerType, AudioItem item) {
        // The state is sent by name, with the default category added.
        return new Intent(P + "broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.STATE", "Playing").putExtra(P + "extra.PLAYER_TYPE", playerType)
                .putExtra(P + "extra.CURRENT_ITEM", item);
    }

    @Test
    public void timesAndByteCountsAreFormatted() {
        assertEquals("2:05", TimeFormat.formatSeconds(125));
        assertEquals("1:02:05", TimeFormat.formatSeconds(3725));
        assertEquals("0:59", TimeFormat.formatMilliseconds(59999));
        // The resource fills its two places with the short sizes, 1536 bytes as "1.5 kB" and
        // 2500000 as "2.5 MB".
        assertEquals("Downloading 1.5 kB of 2.5 MB", TimeFormat.formatByteProgress(app, 1536, 2500000,
                app.getString(R.string.downloading_x_of_y_bytesize)));
        // 5 GiB divided by 1024 gives 5242880 KiB, which fits an int while the byte count does
        // not.
        assertEquals(5242880, TimeFormat.scaleByteCount(5L * 1024 * 1024 * 1024));
    }
}
