/*
 * Checks lastSegmentsEqual, which compares two URLs by their last path segment alone. Host, port,
 * earlier segments, query, fragment and letter case are ignored, and null URLs or URLs with no
 * path segment never match.
 */
package com.alraro.core.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alraro.core.utils.UrlUtils.lastSegmentsEqual;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {

    @Test
    public void pagesMatchByLastSegmentIgnoringCaseQueryAndFragment() {
        assertTrue(lastSegmentsEqual("https://h:1/app/Dashboard.aspx?x=1#top", "https://other/dashboard.ASPX"));
        assertFalse(lastSegmentsEqual("https://h/Dashboard.aspx", "https://h/Login.aspx"));
        // Login.aspx/x ends in the segment x, so a page name earlier in the path does not count.
        assertFalse(lastSegmentsEqual("https://h/Login.aspx/x", "https://h/Login.aspx"));
    }

    @Test
    public void nullOrSegmentlessUrlsNeverMatch() {
        assertFalse(lastSegmentsEqual(null, "https://h/Login.aspx"));
        assertFalse(lastSegmentsEqual("https://h/Login.aspx", null));
        assertFalse(lastSegmentsEqual("https://h/", "https://h"));
    }
}
