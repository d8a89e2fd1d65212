package android.support.v7.preference;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the support library's PreferenceFragmentCompat (shortened member names), mapping
 * onto the framework android.preference.PreferenceFragment, which shows the screen in its list.
 */
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    /** The manager, set up in onCreate before a() runs. */
    protected PreferenceManager a_4;
    /** The preference XML, read from the host activity's "android.preference" meta-data. */
    protected int d_3;
    /** True once a screen has been set. */
    protected boolean b;
    /** True once the list view exists. */
    protected boolean c_3;
    /** Message 1 binds the current screen to the list. */
    protected final Handler e = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == 1) {
            bindScreen();
        }
        return true;
    });

    /** Creates the preferences; called from onCreate. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        a_4 = new PreferenceManager(getPreferenceManager(), activity);
        try {
            d_3 = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                    PackageManager.GET_META_DATA).metaData
                    .getInt(android.preference.PreferenceManager.METADATA_KEY_PREFERENCES);
        } catch (PackageManager.NameNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        a();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (b) {
            bindScreen();
        }
        c_3 = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        super.onDestroyView();
    }

    /** The current screen. */
    public PreferenceScreen b() {
        return a_4.c;
    }

    /** Finds a preference of the current screen by key; null when absent. */
    public Preference a(String key) {
        return b() == null ? null : b().b(key);
    }

    private void bindScreen() {
        setPreferenceScreen(b().screen);
    }
}
