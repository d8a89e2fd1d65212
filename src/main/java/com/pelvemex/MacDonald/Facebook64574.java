/*
 * Hosts one WebView screen that loads a page named by the launching intent from the app's bundled
 * Facebook64574 asset folder, or else restores saved state or loads a configured start page.
 * PageClient decides for each navigation whether the app handles it. App links and tel, mailto,
 * geo, market and vnd.youtube links go to other activities through intents, while other addresses
 * load in place, and each handled address is kept in lastUrl so an about:blank navigation can
 * replay it. ChromeClient allows geolocation when permission is already granted, or parks the
 * request in pendingGeoCallback and pendingOrigin until onRequestPermissionsResult answers it. The
 * loading flag and refreshItem tie page start and finish to the refresh menu item's expanded
 * state, and cookie syncing follows onResume, onPause and each finished page.
 */
package com.pelvemex.MacDonald;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook64574 extends AndromoActivity {
    /**
     * Assigned in onCreate from the layout; onKeyDown and onSaveInstanceState use it without a
     * null check, so they rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Fine and coarse location are requested together, so onRequestPermissionsResult receives one
     * grant result for each of them.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Returns true from shouldOverrideUrlLoading when the app has dealt with a navigation itself,
     * and false when the WebView should load it normally.
     */
    private final class PageClient extends WebViewClient {
        /**
         * Most recent address that was handled or let through; the about:blank branch of handleUrl
         * reads it to replay or reload the previous navigation.
         */
        String lastUrl = "";

        /**
         * Used from API 24 on, where the request already carries a parsed Uri; both overloads end
         * in handleUrl, so the two paths give the same decisions.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * On the older string overload, a null or empty URL is consumed by returning true, so
         * nothing loads, and that value is stored as lastUrl.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;

            if (url != null && !url.equals("")) {
                result = handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                result = true;
            }

            return result;
        }

        /**
         * Tries the branches below in order and the first match wins, so an app link is never
         * routed by its scheme. Scheme links return true whether or not an activity was found,
         * because startActivityForUrl's own result is ignored here. Only the webkit asset page,
         * web URLs while openExternally is set, and addresses matching no branch return false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean result = true;

            String scheme = uri.getScheme();
            String url = uri.toString();

            // A failure to open the app link only shows a toast naming the link; the link is still
            // recorded in lastUrl and counted as handled.
            if (UriUtils.isAppLink(uri)) {
                if (!ActivityLauncher.openUri(Facebook64574.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                startActivityForUrl(Intent.ACTION_DIAL,
                        IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | IntentUriBuilder.QUERY
                                | IntentUriBuilder.FRAGMENT | IntentUriBuilder.OPAQUE_PART),
                        R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                // The mailto and geo builds leave out the FRAGMENT flag that the tel and market
                // builds pass.
                startActivityForUrl(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | IntentUriBuilder.QUERY
                                | IntentUriBuilder.OPAQUE_PART),
                        R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | IntentUriBuilder.QUERY
                                | IntentUriBuilder.OPAQUE_PART),
                        R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                // Market links are built with MARKET_FLAGS where the other schemes use
                // DEFAULT_FLAGS.
                startActivityForUrl(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | IntentUriBuilder.QUERY
                                | IntentUriBuilder.FRAGMENT | IntentUriBuilder.OPAQUE_PART),
                        R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW,
                        IntentUriBuilder.buildDefault(uri),
                        R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                // Declared outside the try so the catch block can tell whether the intent URI was
                // built before the failure happened.
                Uri intentUri = null;
                String intentUrl = null;

                try {
                    if (!UriUtils.isWebUrl(uri)) {
                        intentUri = IntentUriBuilder.buildDefault(uri);

                        intentUrl = intentUri.toString();

                        try {
                            // A missing handler only shows a toast; the intent URL is still stored
                            // as lastUrl and the link counts as handled.
                            ActivityLauncher.openUrl(view.getContext(), intentUrl);
                        } catch(ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = intentUrl;
                    } else {
                        result = false;
                        lastUrl = url;
                    }
                } catch(Exception e) {
                    // Any other failure shows a toast with the most specific address available:
                    // the original web URL, the built intent URI, or the original URI when
                    // building failed.
                    if (UriUtils.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT)
                                .show();

                        lastUrl = url;
                    } else {
                        if (intentUri != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url,
                                            UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();

                            lastUrl = intentUrl;
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url,
                                            UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                            lastUrl = url;
                        }
                    }
                }

            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Let the WebView load "file:///android_asset/webkit/" itself.
                result = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Handle the last loaded URL again if it uses one of the special schemes, otherwise reload it.
                Uri lastUri = Uri.parse(lastUrl);

                // Only if the stored address parses is its scheme compared; otherwise lastUrl is
                // loaded again directly.
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();

                    // Replaying through handleUrl launches the external handler for the last
                    // special link again rather than leaving a blank page. The replay's return
                    // value is ignored, so about:blank itself is reported as handled.
                    if ("andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme)) {
                        handleUrl(view, lastUri);
                    } else {
                        // Any other previous address is loaded again, so the WebView moves back to
                        // the last page it was allowed to show.
                        view.loadUrl(lastUrl);
                    }
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Addresses that match no branch are recorded and left for the WebView to load.
                lastUrl = url;
                result = false;
            }

            return result;
        }

        /**
         * Stores the intent URI in lastUrl before launching, so it is set even when no activity
         * accepts it. Any exception from startActivity is swallowed. A non-zero message id then
         * shows that message as a toast, and zero shows nothing. Returns whether the launch
         * succeeded.
         */
        private boolean startActivityForUrl(final String action, Uri uri, int failureMessageResId) {
            boolean result = false;

            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (final Exception e) {
                if (failureMessageResId != 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            failureMessageResId,
                            Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clearing loading here keeps a menu created later from showing the stop state.
            loading = false;

            if (refreshItem != null) {
                // Collapsing the action view undoes the expansion made by showStopItem when the
                // page started.
                refreshItem.collapseActionView();
            }

            // Writes the current cookies to persistent storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap icon) {
            // Set before showStopItem, so that a menu inflated later in onCreateOptionsMenu can
            // still apply the stop state.
            loading = true;
            showStopItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returning the default response lets the WebView fetch every resource itself.
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Answers database quota requests and geolocation prompts for pages shown in the WebView.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                           long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated size; an estimate of 5 MB gives a new quota of 10
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation disabled, every origin is refused. The final false passed to invoke
            // means the answer is not kept for later visits.
            if (geolocationEnabled) {
                // The origin is allowed at once only when both fine and coarse location are
                // already granted to the app.
                if (ContextCompat.checkSelfPermission(Facebook64574.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Facebook64574.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Need to request access permissions at runtime
                    pendingGeoCallback = callback;
                    // Only one request is parked at a time; a second prompt that arrives before
                    // the result replaces the first callback and origin.
                    pendingOrigin = origin;

                    // When the platform asks for a rationale, a dialog explains the need before
                    // the system request is made; otherwise the request goes out directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook64574.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Facebook64574.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String reasonMsg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system request, whose answer arrives in
                                // onRequestPermissionsResult; Cancel denies the parked origin
                                // straight away.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook64574.this,
                                                locationPermissions, REQUEST_LOCATION_PERMISSIONS);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }

                            }
                        };

                        // Dismissing the dialog without pressing a button counts as a denial, so
                        // the page still receives an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Facebook64574.this)
                                .setMessage(reasonMsg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Facebook64574.this,
                                locationPermissions, REQUEST_LOCATION_PERMISSIONS);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * -1 means the ad type is not yet known; onCreate fills it once from AdHelper.
     */
    int adType = -1;

    private int index = -1;

    /**
     * Calls a public no-argument WebView method by name through reflection. It does nothing when
     * the view is missing, the method does not exist, or the call throws; onPause and onResume use
     * it to pause and resume the WebView.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook64574_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when this activity runs with the material
        // theme, as judged by the shared ThemeChecker.
        return materialChecker.isTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: both clients and all settings are installed before any loadUrl or
        // restoreState, so the first page already runs with them.
        super.onCreate(savedInstanceState);

        if (adType == -1) {
            adType = AdHelper.getAdType(this);
        }

        setToolbarTitle(R.string.Facebook64574_activity_title);

        // getInstance on the cookie sync manager needs this instance to exist; onResume, onPause
        // and onPageFinished all rely on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data folder, whose path is built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and the third-party cookie setting are API 21 calls, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugin state is turned on for every release newer than API level 7.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives pinch zoom, overview mode and the wide viewport together; the
        // on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that can view the URL with its MIME type; if none
        // exists, ActivityLauncher opens the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try{
                    startActivity(i);
                }catch(ActivityNotFoundException e){
                    ActivityLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.pelvemex.MacDonald.NAVIGATION_PAGE");

        }
        if (url == null || url.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Facebook64574_webview_content));
            }
        } else {
            url = "file:///android_asset/Facebook64574" + url;
            webView.loadUrl(url);
        }

        // The content banner goes into the contentAdLayout container below the page.
        BannerAds.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // refreshItem only exists once the menu is built, so a page that started loading earlier
        // gets its stop state applied here.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            showStopItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {

            // Refresh reloads the current page and counts as consumed even when there is no
            // WebView yet.
            case R.id.refresh: {
                if (webView != null) {
                    webView.reload();
                }

                result = true;
                break;
            }

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView and then stops cookie syncing; onResume restarts both.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Request code that onRequestPermissionsResult matches to the location request made for a
     * geolocation prompt.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 1;

    /**
     * Set by the geolocation prompt while a runtime permission request is outstanding, and cleared
     * once the result is delivered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case REQUEST_LOCATION_PERMISSIONS: {
                if (pendingGeoCallback != null && pendingOrigin != null) {
                    // An empty grantResults array counts as denied. With results {GRANTED,
                    // DENIED}, the loop stops at the second entry and the origin is refused.
                    boolean allGranted = false;

                    if (grantResults.length > 0) {
                        // First assume that all were granted.
                        allGranted = true;

                        // Check if all were granted
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                // At least one permission was denied
                                allGranted = false;
                                break;
                            }
                        }
                    }

                    // The parked callback is answered once and then cleared, so a later result
                    // with the same code goes to the superclass.
                    pendingGeoCallback.invoke(pendingOrigin, allGranted, false);

                    pendingGeoCallback = null;
                    pendingOrigin = null;
                    break;
                }
            }

            // Without a pending geolocation request, this falls through to the default handling.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the WebView history lets onCreate restore it when the activity is recreated
        // without a navigation extra.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Names this screen's layout, in which onCreate finds webView1 and contentAdLayout by id.
        setContentView(R.layout.webview_main);
    }

    /**
     * When true, handleUrl opens non-web URLs outside the WebView; here it starts false.
     */
    private boolean openExternally = false;
    /**
     * Null until the options menu is created; each use checks it first.
     */
    MenuItem refreshItem;
    /**
     * True from page start to page finish, and read when the menu is built.
     */
    private boolean loading = false;

    /**
     * An expanded refresh item marks a page load in progress; onPageFinished collapses it again.
     */
    protected final void showStopItem() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
        }
    }

    /**
     * Decides whether the WebView enables geolocation and whether ChromeClient may grant it.
     */
    private boolean geolocationEnabled = false;

    /**
     * Feeds every zoom and viewport setting in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Shared theme check used by isParentReachable.
     */
    private static AndromoActivity.ThemeChecker materialChecker = new AndromoActivity.ThemeChecker();
}
