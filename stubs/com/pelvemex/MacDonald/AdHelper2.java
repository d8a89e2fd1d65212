package com.pelvemex.MacDonald;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad layer's toolbar ads: no ad network, so the framework
 * android.widget.LinearLayout container is emptied and hidden.
 */
public class AdHelper2 {

    public static void showAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing is held, so nothing is released. */
    public static void release(Activity activity) {
    }
}
