/*
 * Builds a fresh Facebook64574 before each test and reaches webView1 through Robolectric's
 * ShadowWebView, which records loaded URLs, reloads and back calls, and exposes the clients the
 * activity installed. The tests check the asset page and action bar, link routing through the
 * WebViewClient, the refresh menu and back key, downloads passed to a viewer intent, and the
 * chrome client's geolocation answer.
 */
package com.pelvemex.MacDonald;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The website screen: its page, links routed to other apps, refresh, back, downloads, location. */
@RunWith(RobolectricTestRunner.class)
public class ScreensWebsiteTest {
    private Facebook64574 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Facebook64574.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void loadsItsPageUnderAToolbarWithUp() {
        assertEquals("file:///android_asset/Facebook64574/index.html", shadowWebView.getLastLoadedUrl());
        ActionBar actionBar = activity.getActionBar();
        assertEquals(activity.getString(R.string.Facebook64574_activity_title), actionBar.getTitle().toString());
        assertNotEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The saved state must include the view hierarchy entry.
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        assertTrue(state.containsKey("android:viewHierarchyState"));
    }

    @Test
    public void routesLinksToOtherAppsAndLoadsWebLinksInPlace() {
        WebViewClient client = shadowWebView.getWebViewClient();
        ShadowActivity shadowActivity = shadowOf(activity);
        // Each case pairs a URL with the action of the intent it should start; that intent's data
        // must be the URL unchanged.
        String[][] cases = {
                { "tel:555-0100", Intent.ACTION_DIAL },
                { "mailto:someone@example.com?subject=Hi", Intent.ACTION_VIEW },
                { "geo:0,0?q=Main%20Street", Intent.ACTION_VIEW },
                { "market://details?id=com.example.app", Intent.ACTION_VIEW },
                { "vnd.youtube:abc123", Intent.ACTION_VIEW },
        };
        for (String[] c : cases) {
            // Returning true means the WebView does not load the URL itself.
            assertTrue(c[0], client.shouldOverrideUrlLoading(webView, c[0]));
            Intent started = shadowActivity.getNextStartedActivity();
            assertEquals(c[1], started.getAction());
            assertEquals(c[0], started.getDataString());
        }
        // A dial string keeps its '#'.
        client.shouldOverrideUrlLoading(webView, "tel:*31#");
        // In a URI, '#' would start a fragment, so the scheme-specific part must still end in "#".
        assertEquals("*31#", shadowActivity.getNextStartedActivity().getData().getSchemeSpecificPart());

        // An http link returns false, so the WebView loads it and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/page.html"));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void refreshReloadsAndBackWalksHistory() {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowWebView.getReloadInvocations());

        // With history to go back to, Back moves the WebView back one page and the activity does
        // not finish.
        shadowWebView.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void handsDownloadsToAViewer() {
        // The content length is 100 and the content disposition is null.
        shadowWebView.getDownloadListener().onDownloadStart("http://127.0.0.1/file.pdf", "agent", null,
                "application/pdf", 100);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/file.pdf"), started.getData());
        assertEquals("application/pdf", started.getType());
    }

    @Test
    public void deniesLocationWhileGeolocationIsOff() {
        // The anonymous callback stores the origin and the answer in this array for the asserts.
        final Object[] answer = new Object[2];
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                    }
                });
        // The prompt is answered right away for the same origin, with allow set to false.
        assertEquals("http://127.0.0.1", answer[0]);
        assertEquals(false, answer[1]);
    }
}
