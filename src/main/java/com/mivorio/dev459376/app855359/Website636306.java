/*
 * Hosts a WebView screen that loads a bundled asset page named in the launching intent, the state
 * saved before recreation, or a URL from resources, and shows a content ad under it. A nested
 * WebViewClient decides for each navigation whether the WebView loads the URL itself or hands it
 * to another app. It records the last handled URL so that an about:blank navigation can replay it.
 * A nested WebChromeClient answers geolocation prompts and parks the WebView's callback in two
 * fields until onRequestPermissionsResult receives request code 1. The refresh menu item shows a
 * progress view between onPageStarted and onPageFinished, and the lifecycle callbacks pause and
 * resume both the WebView and cookie syncing.
 */
package com.mivorio.dev459376.app855359;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivorio.dev459376.app855359.AdConfig.AdPosition;

import java.lang.reflect.InvocationTargetException;

public class Website636306 extends MivorioActivity {

	 /**
	  * Answers the WebView's storage-quota and geolocation prompts for pages in this activity.
	  */
	 private final class ChromeClient extends WebChromeClient {
		    @Override
		    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		      // The new quota is twice the estimated size, whatever the current quota is; for
		      // example, a 5 MB estimate gives a 10 MB quota.
		      quotaUpdater.updateQuota(estimatedSize * 2);
		    }

		    @Override
		    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		    	
		    	// If the standard geolocation behaviour is not enabled, then bail out
		    	if (!geolocationEnabled) {
		    		// The third argument, false, means the WebView does not remember this denial,
		    		// so the page can ask again later.
		    		callback.invoke(origin, false, false);
		    		return;
		    	}
		    	
				// Check if we already have location permissions
		        if (ContextCompat.checkSelfPermission(Website636306.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
		        	ContextCompat.checkSelfPermission(Website636306.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
		            // Both permissions must already be granted before the origin is allowed
		            // without asking the user.
		            callback.invoke(origin, true, false);
		            return;
		        }
		        
		        // Since we don't have location permissions, we need user approval.
		        // Save the callback for once we get a response
		        pendingGeoCallback = callback;
		        // The pair is stored before any dialog or permission request, because either the
		        // dialog buttons or onRequestPermissionsResult answers this same callback later.
		        pendingGeoOrigin = origin;
		        
		        // We should display a rationale for the user's benefit
		        if ((ActivityCompat.shouldShowRequestPermissionRationale(Website636306.this, Manifest.permission.ACCESS_FINE_LOCATION)) ||
		        	(ActivityCompat.shouldShowRequestPermissionRationale(Website636306.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
		        	
		        	String message = getString(R.string.location_permission_request);
		        	// One listener serves both dialog buttons and tells them apart by the which
		        	// argument.
		        	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request code 1 must match the check in
								// onRequestPermissionsResult, or the pending callback is never
								// answered.
								ActivityCompat.requestPermissions(Website636306.this, LOCATION_PERMISSIONS, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							default:
								break;
							}
						}
					};
					
		        	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website636306.this)
		        		.setMessage(message)
		        		.setPositiveButton(android.R.string.ok, clickListener)
		        		.setNegativeButton(android.R.string.cancel, clickListener)
		        		.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog by back or an outside tap is treated the
								// same as pressing cancel.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						});
		        	
		        	builder.create().show();
		        	return;
		        }
		        else {
		            // Without a rationale, the system prompt is shown at once, and the answer
		            // arrives through onRequestPermissionsResult.
		            ActivityCompat.requestPermissions(Website636306.this, LOCATION_PERMISSIONS, 1);
		        }
		    }
	 }
	 
	    /**
	     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
	     * failed call is swallowed, so the lifecycle callbacks never throw from here, and nothing
	     * happens while webView is null.
	     */
	    private void invokeWebViewMethod(String methodName) {
			if (webView != null) {
				try {
					WebView.class.getMethod(methodName).invoke(webView);
				}
				catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {} // Fine, the method doesn't exist
			}
		}
	    
	  	/**
	  	 * Routes each navigation: true means it was consumed here, false lets the WebView load the
	  	 * URL.
	  	 */
	  	private final class NavigationClient extends WebViewClient {
		  	
		  	/**
		  	 * Starts empty and is updated on almost every path; the about:blank branch reads it
		  	 * back.
		  	 */
		  	String lastUrl = "";
		  	
			/**
			 * Records the URI before trying, so failed launches are remembered too. It returns
			 * true only if startActivity succeeded, and a failResource of 0 suppresses the toast.
			 */
			private boolean launchIntent(String action, Uri uri, int failResource) {
				lastUrl = uri.toString();
				
				try {
					Intent intent = new Intent(action, uri);
					startActivity(intent);
					return true;
				}
				catch (Exception e) {
					if (failResource != 0) Toast.makeText(getApplicationContext(), failResource, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			
			/**
			 * Same pattern as launchIntent, but the intent is built by
			 * IntentHelper.createSmsIntent from the scheme, and a failure always shows the generic
			 * toast.
			 */
			private boolean openIntentUri(Uri uri, String scheme) {
				lastUrl = uri.toString();
				
				try {
					Intent intent = IntentHelper.createSmsIntent(uri, scheme);
					startActivity(intent);
					return true;
				}
				catch (Exception e) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			
			/**
			 * The order of checks matters. Activity links come first, then the fixed schemes. sms
			 * and smsto are handled here only when externalHandling is off; otherwise they fall
			 * through to the externalHandling branch.
			 */
			private boolean handleUrl(WebView view, Uri uri) {
				String scheme = uri.getScheme();
				String url = uri.toString();
				
		    	// Check if we should be handling this as an external intent
		    	if (UrlUtils.isActivityLink(uri)) { // If this is a link to one of the app's screens
		    		
		    		// Handle it
		    		boolean handled = IntentHelper.openActivityLink(Website636306.this, uri);
		    		// Returns true even on failure so the WebView never loads an activity link
		    		// itself.
		    		if (!handled)
		    			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
		    		lastUrl = uri.toString();
		    		return true;
		    	}
				else if ("tel".equals(scheme)) {
					// The tel URI is converted by UrlUtils.toDialUri first. ACTION_DIAL opens the
					// dialer with the number filled in and does not place the call.
					launchIntent(Intent.ACTION_DIAL, UriIntentBuilder.build(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
					return true;
				}
		    	else if (!externalHandling && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
		    		// Returns true whatever openIntentUri reports, so the WebView never tries to
		    		// load an sms link itself.
		    		openIntentUri(UriIntentBuilder.build(uri, 5432), scheme);
		    		return true;
		    	}
		    	else if ("mailto".equals(scheme)) {
		    		// mailto, geo, market and vnd.youtube all consume the navigation even when no
		    		// app can handle them; each shows its own failure toast.
		    		launchIntent(Intent.ACTION_VIEW, UriIntentBuilder.build(uri, 5418), R.string.no_email_clients_configured);
		    		return true;
		    	}
		    	else if ("geo".equals(scheme)) {
		    		launchIntent(Intent.ACTION_VIEW, UriIntentBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
		    		return true;
		    	}
		    	else if ("market".equals(scheme)) {
		    		launchIntent(Intent.ACTION_VIEW, UriIntentBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
		    		return true;
		    	}
		    	else if ("vnd.youtube".equals(scheme)) {
		    		launchIntent(Intent.ACTION_VIEW, UriIntentBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
		    		return true;
		    	}
		    	else if (externalHandling)
		    	{
		    		// Held outside the try so the catch can tell whether an external URI had
		    		// already been built when the failure happened.
		    		Uri intentUri = null;
		    		String intentUrl = null;
		    		try {
		    			if (UrlUtils.canLoadInWebView(uri)) {
		    				lastUrl = url;
		    				// URLs the WebView can load stay in the WebView and are recorded as
		    				// the last URL.
		    				return false; // Load it in the browser, might work
		    			}
		    			
		    			intentUri = UriIntentBuilder.buildExternalUri(uri);
		    			intentUrl = intentUri.toString();
		    			try {
		    				// Only ActivityNotFoundException is caught here: it shows a toast and
		    				// still counts as handled. Any other exception goes to the outer
		    				// catch.
		    				IntentHelper.openUrl(view.getContext(), intentUrl);
		    			}
		    			catch (ActivityNotFoundException e) {
		    				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		    			}
		    			
		    			lastUrl = intentUrl;
		    			return true;
		    		}
		    		catch (Exception e) {
		    			// The failure toast names the original URI, or the built intent URI if one
		    			// exists. In the second case the intent URL is recorded and the method
		    			// returns early; every other path falls through and records the original
		    			// URL.
		    			if (UrlUtils.canLoadInWebView(uri))
		    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
		    			else {
		    				// If we were able to at least create an intent URI
		    				if (intentUri != null) {
		    					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
		    					lastUrl = intentUrl;
		    					return true;
		    				}
		    				else
		    					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
		    			}
		    		}
		    		lastUrl = url;
		            return true;
		    	}
		    	else if ("file:///android_asset/webkit/".equals(url))
		    		return false;
		    	else if ("about:blank".equalsIgnoreCase(url)) {
		    		
		    		// Restore the last handled URL
		    		Uri lastUri = Uri.parse(lastUrl);
		    		// An about:blank navigation replays the last URL. For example, after a mailto
		    		// link it dispatches that mailto URI through handleUrl again, and after an
		    		// http page it reloads that page in the WebView.
		    		boolean knownScheme = false;
		    		if (lastUri != null) {
		        		String lastUriScheme = lastUri.getScheme();
		        		knownScheme = ("mivorio".equals(lastUriScheme)) || ("tel".equals(lastUriScheme)) || ("mailto".equals(lastUriScheme)) || ("geo".equals(lastUriScheme)) ||
		        						("market".equals(lastUriScheme)) ||
		        						("vnd.youtube".equals(lastUriScheme)) ||
		        						("sms".equals(lastUriScheme)) ||
		        						("smsto".equals(lastUriScheme));
		    		}
		    		if (knownScheme)
		    			handleUrl(view, lastUri);
		    		else
		    			view.loadUrl(lastUrl);
		    		return true;
		    	}
		    	else
		    		lastUrl = url;
				return false;
			}
			
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// A null or empty URL is blocked and recorded as the last URL instead of being
		    	// parsed.
		    	if ((url == null) || (url.equals(""))) {
		    		lastUrl = url;
		    		return true;
		    	}

		    	Uri uri = Uri.parse(url);
		    	return handleUrl(view, uri);
		    }
		    
		    @Override
		    @TargetApi(Build.VERSION_CODES.N)
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		    	// The API 24 overload passes the request's URI straight to the shared routing.
		    	return handleUrl(view, request.getUrl());
		    }
		    
		    @Override
		    public void onLoadResource(WebView view, String url) { }
		    
		    @Override
		    public void onPageFinished(WebView view, String url) {
				// Clears the loading flag and removes the progress view, then pushes cookies to
				// storage once the page has finished.
				loading = false;
		    	if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		    	CookieSyncManager.getInstance().sync();
		    }
		    
		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
		    
		   	@Override
		   	public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The flag is set before startRefreshing so that a menu created later in
				// onCreateOptionsMenu still shows progress.
				loading = true;
		   		startRefreshing();
			}
		}

	    @Override
	    protected boolean getHandleCustomWindowColor() {
			return false;
		}
	    
	    @Override
		protected void setContentView() {
			setContentView(R.layout.webview_main);
		}

	/**
	 * Requested together under request code 1 from both prompt paths.
	 */
	private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * The pair is null while no geolocation prompt is outstanding and is reset to null after the
	 * result is delivered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private static ParentChecker navHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * Computed once in onCreate while it still holds -1.
	 */
	int parentIndex = -1;
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Website";	}
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Website636306_activity_title);	}
	
	/**
	 * externalHandling chooses between the sms branch and the catch-all external branch in
	 * handleUrl; zoomEnabled drives four zoom settings in onCreate.
	 */
	private boolean externalHandling = false;
	WebView webView;
	MenuItem refreshItem;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Does nothing until onCreateOptionsMenu has found the refresh item.
	 */
	protected final void startRefreshing() {
		if (refreshItem == null) return;
		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so that page start and finish can swap the item's action view.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (loading) startRefreshing();
				
		// Call the superclass only after we've modified the menu
		return super.onCreateOptionsMenu(menu); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh)
		{
			if (webView != null) webView.reload();
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Back steps through the WebView's history before it leaves the activity.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
	
    @SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);

        if (parentIndex == -1) parentIndex = AnalyticsHelper.getParentIndex(this);
        
		setToolbarTitle(R.string.Website636306_activity_title);
		
        // Must run before getInstance is called in onResume, onPause or onPageFinished.
        CookieSyncManager.createInstance(this);
        
        webView = findViewById(R.id.webView1);
        // The chrome client is attached before the geolocation setting, so prompts are routed
        // through its permission flow.
        webView.setWebChromeClient(new ChromeClient());
    	if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
    	}
        
        webView.setWebViewClient(new NavigationClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
    	// The path is built from the package name, for example /data/data/<package>/databases/.
    	webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    	webView.getSettings().setDomStorageEnabled(true);
    	
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
        	// On API 21 and above, mixed HTTP and HTTPS content uses compatibility mode and
        	// third-party cookies are accepted for this WebView.
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        // Enable plugins for Android 2.2+
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(PluginState.ON);
    	
		// Pinch zoom follows zoomEnabled, while setDisplayZoomControls(false) keeps the on-screen
		// zoom buttons hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    	webView.getSettings().setDisplayZoomControls(false);
    	webView.getSettings().setSupportZoom(zoomEnabled);
    	webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    	webView.getSettings().setUseWideViewPort(zoomEnabled);
    	
		// A download is offered to an app that views the given MIME type; if none exists,
		// IntentHelper.openUrl gets the plain URL.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
        String webPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            webPage = intent.getStringExtra("com.mivorio.dev459376.app855359.NAVIGATION_PAGE");
        }
        
        if ((webPage != null) && (!webPage.equals("")))
        {
            webView.loadUrl("file:///android_asset/Website636306" + webPage);
        }
        else if (savedInstanceState != null)
        	webView.restoreState(savedInstanceState);
        else
        	webView.loadUrl(getString(R.string.Website636306_webview_content));
        // The ad is placed in contentAdLayout after the page source has been chosen.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPosition.CONTENT);
    }
    
    @Override protected boolean isToolbarEnabled () {
    	return true;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView state saved here is restored in onCreate only when no page extra is given.
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
        webView.saveState(outState);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
        // Call the webView methods via reflection
        invokeWebViewMethod("onResume");
    	// Cookie syncing runs only while the activity is in the foreground and is stopped again in
    	// onPause.
    	CookieSyncManager.getInstance().startSync();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
        // Call the webView methods via reflection
        invokeWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again into the same layout when the superclass signals a delayed ad
		// load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPosition.CONTENT);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Other request codes, or a result with no pending prompt, go to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// The origin is allowed only if results exist and every one is granted. For example,
		// [GRANTED, DENIED] gives false, and an empty array from an interrupted request denies.
		boolean allowed = false;
		if (grantResults.length > 0) {
			allowed = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					allowed = false;
					break;
				}
			}
		}

		pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
		// Cleared so that a later permission result cannot answer the same callback twice.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	/**
	 * Reachability is checked through one static helper shared by every instance, passing
	 * "material".
	 */
	@Override protected boolean isParentReachable() { return Website636306.navHelper.isReachable(this, "material"); }
}
