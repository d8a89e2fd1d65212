package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the support library's PreferenceManager, wrapping the
 * framework android.preference.PreferenceManager, which inflates screens and stores values in the
 * default shared preferences.
 */
public class PreferenceManager {

    private final android.preference.PreferenceManager manager;
    private final Context context;
    /** The current screen. */
    public PreferenceScreen preferenceScreen;

    PreferenceManager(android.preference.PreferenceManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    /** Inflates an XML resource into root (a new screen when root is null). */
    public PreferenceScreen inflateFromResource(int resId, PreferenceScreen root) {
        android.preference.PreferenceScreen screen = manager.inflateFromResource(
                context, resId, root == null ? null : root.screen);
        return root != null && root.screen == screen ? root : new PreferenceScreen(screen);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
