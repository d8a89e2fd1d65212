package com.pelvemex.MacDonald;

import android.net.Uri;

/**
 * Tells the kinds of link the website screen routes apart and formats links for messages.
 */
public final class UriUtils {
    /** The scheme of links into this app. */
    public static final String APP_LINK_SCHEME = "andromo";

    private UriUtils() {
    }

    public static boolean isAppLink(Uri uri) {
        return APP_LINK_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** True for http and https links, which the WebView loads itself. */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The link with its escapes decoded: "mailto:a%20b@c.d" gives "mailto:a b@c.d". */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Drops a web scheme and a trailing slash: "https://example.com/" gives "example.com".
     */
    public static String formatForDisplay(String url) {
        String result = url.replaceFirst("^(?i)https?://", "");
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }
}
