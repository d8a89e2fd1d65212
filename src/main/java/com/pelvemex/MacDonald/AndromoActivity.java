package com.pelvemex.MacDonald;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: lays out the subclass's content, makes its R.id.toolbar the action
 * bar, offers Up to the manifest parent and hands the toolbar theme's colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app theme's name holds a given word, such as "material".
     */
    public static class ThemeChecker {
        /**
         * Compares case-insensitively: "material" matches AppTheme.Material. False when the app
         * has no theme.
         */
        public boolean isTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Up navigation is offered only under the named app theme; the parent itself comes from the
     * manifest's parentActivityName.
     */
    public static class NavigationHelper {
        public boolean isParentReachable(Activity activity, String themeName) {
            return new ThemeChecker().isTheme(activity, themeName);
        }
    }

    /** Calls setContentView(int) with the subclass's layout. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        if (isParentReachable() && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The swatch is the toolbar theme's primary colour, the theme colour its accent.
        int swatchColor = -1;
        int themeColor = -1;
        TypedValue toolbarTheme = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.toolbar_theme, toolbarTheme, true)
                && toolbarTheme.resourceId != 0) {
            // Attribute ids in ascending order, as obtainStyledAttributes requires.
            TypedArray colors = obtainStyledAttributes(toolbarTheme.resourceId,
                    new int[] { android.R.attr.colorPrimary, android.R.attr.colorAccent });
            swatchColor = colors.getColor(0, -1);
            themeColor = colors.getColor(1, -1);
            colors.recycle();
        }
        onToolbarSwatchReady(swatchColor, themeColor);
    }

    /**
     * Called once the toolbar is the action bar, with its theme's colours; -1 where the theme has
     * none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        if (getActionBar() != null) {
            getActionBar().setTitle(titleResId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has filled the menu from the inflater;
     * showMenu says whether the menu is displayed.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes up to the parentActivityName the manifest gives.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            return onNavigateUp();
        }
        return super.onOptionsItemSelected(item);
    }
}
