/*
 * A settings screen that hosts PodcastPreferencesFragment under a toolbar whose up button closes
 * the activity. A static helper reads the stored default play mode for other components.
 */
package com.pelvemex.MacDonald;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string is not a PlayMode constant name.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode value = PlayMode.STREAM;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (preferences != null) {
            value = PlayMode.valueOf(
                preferences.getString(
                        "DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // Runs on every create, including recreation, so the container always ends up holding a
        // single freshly built fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may lack a toolbar; in that case the activity's own action bar, if any, is
        // configured instead.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow closes the screen and does not navigate to a parent activity.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Runs on every stop, not only when the activity finishes.
        AdHelper2.release(this);
    }

}
