package android.support.v7.preference;

/**
 * Stand-in for the support library's PreferenceScreen, wrapping the
 * framework android.preference.PreferenceScreen (which is final).
 */
public class PreferenceScreen {

    final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    /** Detaches the screen when it is replaced: its preferences are removed and unhooked. */
    public void onDetached() {
        screen.removeAll();
    }

    /** Finds a preference by key; null when absent. */
    public Preference findPreference(String key) {
        return Preference.wrap(screen.findPreference(key));
    }
}
