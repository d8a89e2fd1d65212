package android.support.v7.preference;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the support library's PreferenceFragmentCompat, mapping
 * onto the framework android.preference.PreferenceFragment, which shows the screen in its list.
 */
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    /** The manager, set up in onCreate before onCreatePreferences() runs. */
    protected PreferenceManager preferenceManager;
    /** The preference XML, read from the host activity's "android.preference" meta-data. */
    protected int preferencesResId;
    /** True once a screen has been set. */
    protected boolean havePrefs;
    /** True once the list view exists. */
    protected boolean initDone;
    /** Message 1 binds the current screen to the list. */
    protected final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == 1) {
            bindScreen();
        }
        return true;
    });

    /** Creates the preferences; called from onCreate. */
    public abstract void onCreatePreferences();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        preferenceManager = new PreferenceManager(getPreferenceManager(), activity);
        try {
            preferencesResId = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                    PackageManager.GET_META_DATA).metaData
                    .getInt(android.preference.PreferenceManager.METADATA_KEY_PREFERENCES);
        } catch (PackageManager.NameNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        onCreatePreferences();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (havePrefs) {
            bindScreen();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(1);
        super.onDestroyView();
    }

    /** The current screen. */
    public PreferenceScreen getCurrentScreen() {
        return preferenceManager.preferenceScreen;
    }

    /** Finds a preference of the current screen by key; null when absent. */
    public Preference findPreference(String key) {
        return getCurrentScreen() == null ? null : getCurrentScreen().findPreference(key);
    }

    private void bindScreen() {
        setPreferenceScreen(getCurrentScreen().screen);
    }
}
