package com.pelvemex.MacDonald;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link in whichever app views it.
 */
public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    /** Returns false when no app opens the URI. */
    public static boolean openUri(Context context, Uri uri) {
        try {
            openUrl(context, uri.toString());
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Throws ActivityNotFoundException when no app opens the URL. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
