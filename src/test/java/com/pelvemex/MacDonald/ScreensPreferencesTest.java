/*
 * Opens PodcastPreferences, finds the DEFAULT_PLAY_MODE list in the fragment inside
 * podcast_pref_content, and checks the screen title and the default summary "Stream" with
 * PlayMode.STREAM. It then selects the second entry value and checks that DOWNLOAD is stored and
 * the summary becomes "Download".
 */
package com.pelvemex.MacDonald;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The preferences screen: the play-mode list, its summary and the stored PlayMode name. */
@RunWith(RobolectricTestRunner.class)
public class ScreensPreferencesTest {

    @Test
    public void playModeListShowsAndStoresTheChosenEntry() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getActionBar().getTitle().toString());
        assertEquals("Stream", playMode.getSummary().toString());
        // Nothing has been chosen yet, so the stored play mode read back should be STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // What the list dialog does when the other entry is tapped.
        playMode.setValue(playMode.getEntryValues()[1].toString());

        // Both the value read back from preferences and the shown summary must follow the new
        // value.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download", playMode.getSummary().toString());
    }
}
