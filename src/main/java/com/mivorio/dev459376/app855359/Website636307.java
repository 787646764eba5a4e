/*
 * Hosts a WebView screen that shows either a bundled asset page named by an intent extra, a
 * restored session, or a configured start URL, and routes the links it meets. onCreate configures
 * the WebView's settings, its chrome client, its view client and its download listener before
 * choosing what to load. AppWebViewClient decides per navigation whether the WebView loads the URL
 * or an outside app handles it, and records each decision in lastUrl. isLoading and refreshItem
 * are shared between the page callbacks and the options menu so the refresh spinner survives
 * either being created first. A geolocation prompt that needs a runtime permission parks its
 * callback and origin in fields until onRequestPermissionsResult answers it under request code 1.
 */
package com.mivorio.dev459376.app855359;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website636307 extends MivorioActivity {
    /**
     * Both location permissions are always requested together under request code 1, and
     * onRequestPermissionsResult allows access only when every entry comes back granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    MenuItem refreshItem;
    int parentIndex = -1;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    WebView webView;
    /**
     * When true, sms links skip launchUri, and any URL no scheme branch matched either stays in
     * the WebView or opens outside, decided by UrlUtils.canLoadInWebView.
     */
    private boolean externalHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so onCreateOptionsMenu can show the
     * spinner for a load that began before the menu existed.
     */
    private boolean isLoading = false;
    /**
     * Enables WebView geolocation in onCreate and gates the prompt handler; while false, every
     * origin that asks is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate, so one flag switches pinch zoom
     * and fit-to-width on or off.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin only when a runtime request is needed, and cleared only
     * in onRequestPermissionsResult after it is answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it reflectively; with a null
     * webView, a missing method or a failed call it does nothing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null)
            try {
                Method method = WebView.class.getMethod(methodName);
                try {
                    method.invoke(webView);
                } catch (IllegalAccessException e) {
                    // unlikely, so ignore it
                } catch (InvocationTargetException it) {
                }
            } catch (NoSuchMethodException e) {
                // the target method doesn't exist so just let it pass
            }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website636307_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        // -1 means the index has not been read yet, so AnalyticsHelper is asked only once per
        // instance.
        if (parentIndex == -1) {
            parentIndex = AnalyticsHelper.getParentIndex(this);
        }

        setToolbarTitle(R.string.Website636307_activity_title);

        // Must exist before CookieSyncManager.getInstance is used in onResume, onPause and
        // onPageFinished, or those calls fail.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        // The geolocation setting is read once here, so the flag must already be set when onCreate
        // runs.
        webView.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases live under the app's own data folder, built from the package name at run time.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, mixed content runs in compatibility mode and third-party cookies are
        // accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on versions newer than ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works without on-screen buttons because display
        // controls stay off. Overview mode and wide viewport fit the page to the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to any app that can view the URL with its MIME type. If none exists,
        // IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra may return null, which the check below treats like an empty string.
        String page = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev459376.app855359.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            webView.loadUrl("file:///android_asset/Website636307" + page);
        } else {
            // Saved state is restored only when no page extra was given. Without saved state, the
            // configured start URL loads.
            if (icicle != null) {
                webView.restoreState(icicle);
            } else {
                webView.loadUrl(getString(R.string.Website636307_webview_content));
            }
        }

        // Loads the content ad into contentAdLayout. onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so startRefreshing and onPageFinished can swap its action view. A load already
        // running gets its spinner here via isLoading.
        refreshItem = menu.findItem(R.id.refresh);
        if (isLoading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)), AdConfig.AdPosition.CONTENT);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history. Only when there is none does the activity handle
        // it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reloading fires onPageStarted, which shows the spinner, so nothing else is needed here.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause"); // Pauses any extra processing associated with this WebView and its DOM, plugins, JavaScript etc.

        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 with both pending fields set is answered here. Any other result goes
        // to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Allowed only for a non-empty result where every entry is granted. Fine granted but
        // coarse denied gives false, and so does a cancelled request with empty arrays.
        boolean allowed = false;
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0) {
            allowed = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        }

        // The last argument false asks the WebView not to retain the decision. The fields are then
        // cleared so a later prompt starts fresh.
        pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume"); // Resumes a WebView after a previous call to onPause().
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // onCreate restores the WebView state only when no page extra was given.
        webView.saveState(bundle);
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Replaces the refresh item with a progress layout, and onPageFinished puts it back by setting
     * the action view to null. Before the menu exists, this does nothing.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
        }
    }

    /**
     * Handles storage-quota and geolocation requests coming from page scripts.
     */
    private final class AppWebChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With both permissions already held, the origin is allowed at once. Otherwise the
            // callback is parked, and the system dialog or a rationale dialog is shown.
            if (geolocationEnabled) {
                // Grant right away if location permission is already held.
                if ((ContextCompat.checkSelfPermission(Website636307.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(Website636307.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Request the permission. The result will be received in onRequestPermissionResult().
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // With no rationale needed for either permission, the system request is shown
                    // directly. The rationale dialog is skipped.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website636307.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Website636307.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website636307.this, locationPermissions, 1);
                        return;
                    }

                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK starts the system request, which answers through
                            // onRequestPermissionsResult. Cancel denies the origin through the
                            // parked callback at once.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website636307.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    // Dismissing the dialog without a button also denies the origin, so the page
                    // is never left waiting.
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(Website636307.this);
                    builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides per navigation whether the WebView loads a URL or an intent handles it, and records
     * each handled or launched URL in lastUrl.
     */
    private final class AppWebViewClient extends WebViewClient {
        /**
         * Read by the about:blank branch to reopen the last launched link or reload the last page.
         */
        String lastUrl = "";

        /**
         * Records the URI before trying, so lastUrl holds it even when no app accepts the SMS
         * intent. The failure shows a toast and returns false.
         */
        private boolean launchUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createSmsIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * An errorMessageID of 0 makes a failed launch silent. Either way lastUrl already holds
         * the data URI.
         */
        private boolean launchIntent(String action, Uri data, int errorMessageID) {
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageID != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageID, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Returns true when the URL has been handled elsewhere and the WebView must not load it,
         * and false to let the WebView load it. Checks run in this order: activity links, specific
         * schemes, external handling, the asset base URL, about:blank, then the default.
         */
        private boolean handleUrlOverride(WebView webView, Uri data) {

            String scheme = data.getScheme();
            String urlString = data.toString();

            // Activity links are always consumed, even when opening fails. In that case the user
            // sees a toast with the display form of the URL.
            if (UrlUtils.isActivityLink(data)) {
                if (!IntentHelper.openActivityLink(Website636307.this, data)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(data)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = data.toString();
                return true;
            }

            // Each scheme branch returns true whether or not an app took the intent, so the
            // WebView never tries to load these schemes itself.
            if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, UriIntentBuilder.build(UrlUtils.toDialUri(data), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUri(UriIntentBuilder.build(data, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntentBuilder.build(data, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntentBuilder.build(data, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntentBuilder.build(data, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntentBuilder.build(data, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                // URLs that canLoadInWebView accepts stay in the WebView. All others open outside.
                // Any exception from building or opening the external URI lands in the empty
                // catch, and the toasts below report it.
                Uri launchUri = null;
                try {

                    // Returning false here hands the URL back to the WebView, and lastUrl still
                    // records it.
                    if (UrlUtils.canLoadInWebView(data)) {
                        lastUrl = urlString;
                        return false;
                    }
                    launchUri = UriIntentBuilder.buildExternalUri(data);

                    try {
                        IntentHelper.openUrl(webView.getContext(), launchUri.toString());
                    } catch (ActivityNotFoundException foe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = launchUri.toString();
                    return true;

                } catch (Exception ex) {
                }

                // The toast shows, in order of preference, the formatted in-WebView URL, the built
                // external URI, or the raw URL. Only the external-URI case updates lastUrl.
                if (UrlUtils.canLoadInWebView(data)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(data))), Toast.LENGTH_SHORT).show();
                } else if (launchUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = launchUri.toString();
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(data)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = urlString;
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                // Let the WebView load its own asset base URL.
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) { // Reopen the last launched link, or reload the last page.
                // When the last URL used one of the launched schemes, handling is re-run on it so
                // the outside app opens again. Otherwise the WebView reloads it.
                Uri lastLaunchUri = Uri.parse(lastUrl);
                boolean otherLaunched = (lastLaunchUri == null) ? false : "mivorio".equals(lastLaunchUri.getScheme()) || "tel".equals(lastLaunchUri.getScheme()) || "mailto".equals(lastLaunchUri.getScheme()) || "geo".equals(lastLaunchUri.getScheme()) || "market".equals(lastLaunchUri.getScheme()) || "vnd.youtube".equals(lastLaunchUri.getScheme()) || "sms".equals(lastLaunchUri.getScheme()) || "smsto".equals(lastLaunchUri.getScheme());
                if (otherLaunched) {
                    handleUrlOverride(webView, lastLaunchUri);
                } else {
                    webView.loadUrl(lastUrl);
                }
                return true;
            }

            // Default: the URL is remembered and the WebView loads it.
            lastUrl = urlString;
            return false;
        }

        public void onLoadResource(WebView view, String url) {
        }

        public void onPageFinished(WebView view, String urlString) {
            // Clears the loading state, removes the spinner and flushes cookies to storage once
            // each page finishes.
            isLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
        }

        public void onPageStarted(WebView view, String urlString, Bitmap bitmap) {
            // Marks the page as loading and shows the spinner if the menu already exists.
            isLoading = true;
            startRefreshing();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * From API 24 the request carries a parsed Uri, which goes straight to handleUrlOverride.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest urlRequest) {
            return handleUrlOverride(webView, urlRequest.getUrl());
        }

        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
            // A null or empty URL is consumed without loading and recorded as lastUrl. Any other
            // URL is parsed and routed like the newer overload.
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }
            Uri data = Uri.parse(urlString);
            return handleUrlOverride(webView, data);
        }
    }
}
