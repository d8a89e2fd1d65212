package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat, mapping onto the framework
 * android.content.Context#checkSelfPermission.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
