package com.alraro.core.utils;

import android.net.Uri;

public class UrlUtils {

    private static final String HTTP_PREFIX = "http://";

    /**
     * "http://host/..." becomes "https://host/..."; any other value is returned as it is.
     */
    public static String convertToHttpsProtocol(String url) {
        if (url != null && url.regionMatches(true, 0, HTTP_PREFIX, 0, HTTP_PREFIX.length())) {
            return "https://" + url.substring(HTTP_PREFIX.length());
        }
        return url;
    }

    /**
     * True when both URLs end in the same path segment, ignoring case, query and fragment, e.g.
     * ".../Dashboard.aspx?x=1" and "https://h/Dashboard.aspx". False when either URL is null or has
     * no path segment.
     */
    public static boolean lastSegmentsEqual(String url1, String url2) {
        if (url1 == null || url2 == null) {
            return false;
        }
        String segment1 = Uri.parse(url1).getLastPathSegment();
        String segment2 = Uri.parse(url2).getLastPathSegment();
        return segment1 != null && segment1.equalsIgnoreCase(segment2);
    }
}
