/*
 * Shows the preference screen and keeps the play-mode list's summary in step with its stored
 * value. The summary is set when the fragment resumes, and a change listener is registered only
 * while it is resumed.
 */
package com.pelvemex.MacDonald;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Looked up in onCreatePreferences and used in onResume, so the inflated screen must contain
     * the DEFAULT_PLAY_MODE key.
     */
    private ListPreference playModePreference;

    /**
     * Throws unless preferenceManager is already set. A different screen replaces its
     * preferenceScreen only after onDetached() is called on the old one; setting the same screen
     * again changes nothing and skips the flag and message below.
     */
    @Override
    public final void onCreatePreferences() {
        if (preferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = preferenceManager.inflateFromResource(
                preferencesResId, getCurrentScreen());

        boolean result;

        // Inflating the same screen again leaves result false, so no new screen is installed and
        // no message is sent.
        if (preferenceScreen == preferenceManager.preferenceScreen) {
            result = false;

        } else {
            if(preferenceManager.preferenceScreen != null) {
                preferenceManager.preferenceScreen.onDetached();
            }
            preferenceManager.preferenceScreen = preferenceScreen;
            result = true;
        }

        if (result && preferenceScreen != null) {
            havePrefs = true;
            // hasMessages stops a second message 1 from being queued while one is pending.
            if (initDone && !handler.hasMessages(1)) {
                handler.obtainMessage(1).sendToTarget();
            }
        }

        playModePreference = (ListPreference)
                getCurrentScreen().findPreference("DEFAULT_PLAY_MODE");

    }

    @Override
    public void onPause() {
        // Unregistering here, paired with registering in onResume, means changes made while paused
        // are picked up only by the summary refresh in onResume.
        super.onPause();

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the summary because changes made while paused never reached the listener;
        // getEntry must match a listed value, otherwise toString fails on null.
        playModePreference.setSummary(
                playModePreference.getEntry().toString());

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen, and instanceof is false for
        // null, so such keys are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }
}
