/*
 * Starts MainActivity and checks that its sections list has two entries, the podcast title first
 * and the website title second, and that the action bar shows no Up. It then clicks each position
 * and checks that the matching activity starts.
 */
package com.pelvemex.MacDonald;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen: its sections by their manifest titles, each opened when chosen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensLauncherTest {

    @Test
    public void listsSectionsAndOpensTheChosenOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.sections);

        assertEquals(2, list.getCount());
        assertEquals(activity.getString(R.string.Podcast30911_activity_title), list.getItemAtPosition(0).toString());
        assertEquals(activity.getString(R.string.Facebook64574_activity_title), list.getItemAtPosition(1).toString());
        // The launcher is the top: no Up.
        assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        String[] expected = { Podcast30911.class.getName(), Facebook64574.class.getName() };
        // Each click is checked against the next started activity, so expected must follow the
        // list's order.
        for (int i = 0; i < expected.length; i++) {
            list.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // click.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(expected[i], started.getComponent().getClassName());
        }
    }
}
