package com.pelvemex.MacDonald;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad layer's helper: no ad network, so every screen gets the "no ads" type.
 * Parent names come from the framework android.app.Activity at hand, by reflection.
 */
public class AdHelper {

    /** The "no ads" type. */
    public static int getAdType(Context context) {
        return 0;
    }

    /**
     * The name at index of the activity's getParentClassNamesArray(); "" when the activity has no
     * such method or the index is out of range.
     */
    public static String getParentName(Activity activity, int index) {
        try {
            String[] names = (String[]) activity.getClass()
                    .getMethod("getParentClassNamesArray").invoke(activity);
            return names != null && index >= 0 && index < names.length ? names[index] : "";
        } catch (ReflectiveOperationException ex) {
            return "";
        }
    }
}
