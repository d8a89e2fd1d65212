package com.pelvemex.MacDonald;

import android.net.Uri;

/**
 * Builds the URI an intent carries to another app from a link, keeping the parts the flags
 * select. The scheme is always kept. A flag may be named again beside a set that already holds it.
 */
public final class IntentUriBuilder {
    /** The "//authority" of a hierarchical URI. */
    public static final int AUTHORITY = 0x02;
    /** The path of a hierarchical URI. */
    public static final int PATH = 0x04;
    /** The "?query": mailto's subject, geo's q, market's id. */
    public static final int QUERY = 0x08;
    /**
     * The "#fragment". An opaque URI gets it escaped into its scheme-specific part, where a dial
     * string such as "tel:*31#" needs it: "tel:*31%23" reaches the dialer as "*31#".
     */
    public static final int FRAGMENT = 0x10;
    /** What an opaque URI holds before its query: the number, address or coordinates. */
    public static final int OPAQUE_PART = 0x20;

    /** A market link is hierarchical: market://details?id=... */
    public static final int MARKET_FLAGS = AUTHORITY | PATH | QUERY;
    /** Everything but the fragment, which only points into the page. */
    public static final int DEFAULT_FLAGS = MARKET_FLAGS | OPAQUE_PART;

    private IntentUriBuilder() {
    }

    public static Uri buildDefault(Uri uri) {
        return build(uri, DEFAULT_FLAGS);
    }

    public static Uri build(Uri uri, int flags) {
        StringBuilder result = new StringBuilder(uri.getScheme()).append(':');
        String query;
        if (uri.isOpaque()) {
            String part = uri.getEncodedSchemeSpecificPart();
            int queryStart = part.indexOf('?');
            query = queryStart < 0 ? null : part.substring(queryStart + 1);
            if ((flags & OPAQUE_PART) != 0) {
                result.append(queryStart < 0 ? part : part.substring(0, queryStart));
            }
        } else {
            query = uri.getEncodedQuery();
            if ((flags & AUTHORITY) != 0 && uri.getEncodedAuthority() != null) {
                result.append("//").append(uri.getEncodedAuthority());
            }
            if ((flags & PATH) != 0 && uri.getEncodedPath() != null) {
                result.append(uri.getEncodedPath());
            }
        }
        if ((flags & QUERY) != 0 && query != null) {
            result.append('?').append(query);
        }
        if ((flags & FRAGMENT) != 0 && uri.getEncodedFragment() != null) {
            result.append(uri.isOpaque() ? "%23" : "#").append(uri.getEncodedFragment());
        }
        return Uri.parse(result.toString());
    }
}
