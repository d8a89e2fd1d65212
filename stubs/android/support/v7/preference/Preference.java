package android.support.v7.preference;

/**
 * Stand-in for the support library's Preference, wrapping the framework
 * android.preference.Preference.
 */
public class Preference {

    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    /** Wraps a framework preference; list preferences become ListPreference, null stays null. */
    static Preference wrap(android.preference.Preference preference) {
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        return preference == null ? null : new Preference(preference);
    }

    /** Sets the summary. */
    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }
}
