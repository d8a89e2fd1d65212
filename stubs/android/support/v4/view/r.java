package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the support library's view helper (r), mapping onto the framework android.view.View.
 */
public class r {

    /** Invalidates the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
