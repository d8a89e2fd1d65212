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

    private ListPreference playModePreference;

    /**
     * Throws unless a_4 is already set. A different screen replaces manager.c only after l() is
     * called on the old one; setting the same screen again changes nothing and skips the flag and
     * message below.
     */
    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = a_4.a(d_3, b());
        PreferenceManager manager = a_4;

        boolean result;

        if (preferenceScreen == manager.c) {
            result = false;

        } else {
            if(manager.c != null) {
                manager.c.l();
            }
            manager.c = preferenceScreen;
            result = true;
        }

        if (result && preferenceScreen != null) {
            b = true;
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The cast throws if DEFAULT_PLAY_MODE is bound to another preference type. onResume
        // relies on this field being set here.
        playModePreference = (ListPreference)
                b().b("DEFAULT_PLAY_MODE");

    }

    @Override
    public void onPause() {
        super.onPause();

        // The listener is registered only while resumed, matching the registration in onResume.
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a((CharSequence)
                playModePreference.f().toString());

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only ListPreference entries are updated. A key with no preference gives null, which fails
     * instanceof and is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            preference.a(((ListPreference) preference).f());
        }
    }
}
