package android.support.v7.preference;

/**
 * Stand-in for the support library's ListPreference, wrapping the
 * framework android.preference.ListPreference, which shows the list dialog and stores the value.
 */
public class ListPreference extends Preference {

    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    /** The entry shown for the current value; null when none. */
    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
