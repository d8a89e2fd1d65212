package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's menu-item helper (g), mapping onto the framework
 * android.view.MenuItem action-view calls.
 */
public class g {

    /** Collapses the item's action view (ends the loading state). */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the item's action view (shows the loading state). */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
