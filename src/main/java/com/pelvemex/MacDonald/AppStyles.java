package com.pelvemex.MacDonald;

/**
 * Styleables the app's custom views read.
 */
public final class AppStyles {
    public static final class ScrimStyles {
        /** Holds insetForeground, the drawable painted over the system-window insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
