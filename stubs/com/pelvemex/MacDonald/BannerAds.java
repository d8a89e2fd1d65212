package com.pelvemex.MacDonald;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad layer's banners: no ad network, so the framework android.widget.LinearLayout
 * container is left empty and hidden.
 */
public class BannerAds {

    public static void loadBanner(Activity activity, LinearLayout container,
            AdSettings.AdPlacement placement) {
        AdHelper2.showAd(activity, container);
    }
}
