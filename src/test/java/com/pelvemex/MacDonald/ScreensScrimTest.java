/*
 * Inflates two scrim layouts at 100×200 and draws each one before and after fitSystemWindows. It
 * then compares every pixel and expects changes only inside the inset bands. Native graphics mode
 * makes drawing produce real pixels to compare.
 */
package com.pelvemex.MacDonald;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/** The app's scrim layouts paint their insetForeground over exactly the inset bands. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensScrimTest {

    @Test
    public void paintsInsetBandsOnly() {
        // A themed context lets the layouts' theme attributes resolve when they are inflated.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_Material);
        for (int layout : new int[] { R.layout.webview_main, R.layout.main_activity }) {
            View scrim = LayoutInflater.from(context).inflate(layout, null);
            // Exact measure specs and a layout at 0,0,100,200 give the view the same size as the
            // bitmaps it is drawn into.
            scrim.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            scrim.layout(0, 0, 100, 200);
            Bitmap before = draw(scrim);

            Rect insets = new Rect(5, 10, 15, 20);
            // The root of either layout may be either scrim class, and both must accept the insets
            // by returning true.
            if (scrim instanceof ScrimInsetsFrameLayout) {
                assertTrue(((ScrimInsetsFrameLayout) scrim).fitSystemWindows(insets));
            } else {
                assertTrue(((ScrimInsetsLinearLayout) scrim).fitSystemWindows(insets));
            }
            insets.set(0, 0, 0, 0); // the layout keeps its own copy
            Bitmap after = draw(scrim);

            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 100; x++) {
                    // With insets left 5, top 10, right 15 and bottom 20, the bands are x < 5, x ≥
                    // 100 − 15 = 85, y < 10 and y ≥ 200 − 20 = 180.
                    boolean inBand = x < 5 || x >= 85 || y < 10 || y >= 180;
                    // The message gives the failing pixel's x,y.
                    assertEquals(x + "," + y, inBand, before.getPixel(x, y) != after.getPixel(x, y));
                }
            }
        }
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
