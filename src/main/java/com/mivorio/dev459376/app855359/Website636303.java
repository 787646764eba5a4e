/*
 * Hosts a WebView that shows either a bundled asset page named by an intent extra or a configured
 * start URL, and decides for each link whether the WebView loads it or another app opens it.
 * LinkWebViewClient sends phone, SMS, mail, map, store and video links to other apps. It records
 * each handled URL in lastUrl so that an about:blank navigation can relaunch or reload it, and it
 * toggles pageLoading to drive the refresh spinner in the options menu. GeoChromeClient answers
 * page location requests, storing the pending callback and origin when runtime permission is
 * missing; onRequestPermissionsResult later completes and clears them for request code 1.
 * Lifecycle hooks pause and resume the WebView and cookie syncing, and save its state for
 * restoration in onCreate.
 */
package com.mivorio.dev459376.app855359;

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

public class Website636303 extends MivorioActivity {
	WebView webView;
	/**
	 * Static, so one checker is shared by every instance of this activity; only isParentReachable
	 * uses it.
	 */
	static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means not yet computed; onCreate fills it from AnalyticsHelper only while it still holds
	 * -1.
	 */
	int parentIndex = -1;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
	 * menu built mid-load still shows the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
	 * every page location request is answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport in onCreate; the
	 * on-screen zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Set only when permission must be requested. The dialog listeners and
	 * onRequestPermissionsResult answer through it, and the latter nulls both fields afterwards.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Requested together under request code 1, the same code onRequestPermissionsResult matches.
	 */
	static private String[] locationPermissions = new String[] {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/*
	 * When set, links the WebView does not load itself are handed to an external app
	 */
	private boolean useExternalHandler = false;
	
	/**
	 * Class to respond to GPS permission request
	 *
	 */
	private final class GeoChromeClient extends WebChromeClient {
		/**
		 * Grants only when both fine and coarse permissions are already held. Otherwise it stores
		 * the callback, then shows a rationale dialog if the system asks for one, or requests the
		 * permissions directly. Every invoke passes retain=false, so the WebView asks again on the
		 * next request.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

			if (geolocationEnabled) {
				final String finePermission = android.Manifest.permission.ACCESS_FINE_LOCATION;
				final String coarsePermission = android.Manifest.permission.ACCESS_COARSE_LOCATION;
				int res;

				res = ContextCompat.checkSelfPermission(Website636303.this, finePermission);
				@SuppressWarnings("PointlessBooleanExpression")
				final boolean fineResult = (res == PackageManager.PERMISSION_GRANTED);

				res = ContextCompat.checkSelfPermission(Website636303.this, coarsePermission);
				@SuppressWarnings("PointlessBooleanExpression")
				final boolean coarseResult = (res == PackageManager.PERMISSION_GRANTED);

				// Fine permission alone is not enough; both must be granted.
				if (fineResult && coarseResult) {
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					final boolean fineRationale =
							ActivityCompat.shouldShowRequestPermissionRationale(Website636303.this, finePermission);
					final boolean coarseRationale =
							ActivityCompat.shouldShowRequestPermissionRationale(Website636303.this, coarsePermission);

					// OK requests the permissions, while Cancel or dismissing with back denies
					// through the stored callback, so the page gets an answer whichever way the
					// dialog closes.
					if (fineRationale || coarseRationale) {
						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website636303.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website636303.this);
						final String prompt = getString(R.string.location_permission_request);

						@SuppressWarnings("Convert2MethodRef")
						final DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						dialogBuilder.setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelCallback);
						dialogBuilder.create().show();

					} else {
						ActivityCompat.requestPermissions(Website636303.this, locationPermissions, 1);
					}

				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		/**
		 * Each overflow grants twice the estimated size; for example, an estimate of 5 MB raises
		 * the quota to 10 MB.
		 */
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}
	
	/**
	 * Class to respond to URLs in webpage
	 *
	 */
	private final class LinkWebViewClient extends WebViewClient {
		/*
		 * Main URL loading function
		 */
		private boolean handleUrlLoad(WebView view, Uri u) {
			// Returning true stops the WebView from loading the URL; false lets it load. Checks
			// run in order: activity link, tel, sms/smsto, mailto, geo, market, vnd.youtube,
			// external handler, the webkit asset URL, about:blank, and then a normal load. Because
			// sms is skipped when useExternalHandler is set, those links reach the
			// external-handler branch instead.
			String scheme = u.getScheme();
			Uri uri;
			String url = u.toString();

			// Activity links are consumed even when opening fails, with a toast naming the
			// displayed URL.
			if (UrlUtils.isActivityLink(u)) {
				boolean openedActivity = IntentHelper.openActivityLink(Website636303.this, u);
				
				if (!openedActivity) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UrlUtils.getDisplayUrl(u)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = u.toString();
				return true;
			}
			
			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in, without placing the
				// call.
				uri = UriIntentBuilder.build(UrlUtils.toDialUri(u), 5432);

				launchIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			}
			
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = UriIntentBuilder.build(u, 5432);

				launchUriIntent(uri, scheme);
				return true;
			}
			
			if ("mailto".equals(scheme)) {
				uri = UriIntentBuilder.build(u, 5418);

				launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				return true;
			}
			
			if ("geo".equals(scheme)) {
				uri = UriIntentBuilder.build(u, 5418);

				launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			if ("market".equals(scheme)) {
				uri = UriIntentBuilder.build(u, 5432);

				launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				uri = UriIntentBuilder.build(u, 5383);

				launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			}

			// Did user say they should use an external handler?
			if (useExternalHandler) {
				Uri opener = null;

				try {
					// URLs the WebView can load itself stay in the WebView
					if (UrlUtils.canLoadInWebView(u)) {
						lastUrl = url;
						return false;
					}

					opener = UriIntentBuilder.buildExternalUri(u);

					try {
						IntentHelper.openUrl(view.getContext(), opener.toString());
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = opener.toString();

					return true;
				} catch (Exception e) {
					// Failed to launch
				}

				String message = "";

				// The message uses the opener URI when one was built, and the original URI
				// otherwise; the opener case also records the opener as lastUrl.
				if (UrlUtils.canLoadInWebView(u)) {
					message = getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(u)));
				} else if (opener != null) {
					message = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(opener));
					lastUrl = opener.toString();
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					return true;
				} else {
					message = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(u));
				}

				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				lastUrl = url;
				return true;
			}

			// This exact asset URL loads directly without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			
			// about:blank: retry the last special URL, or reload the last page
			if ("about:blank".equalsIgnoreCase(url)) {
				// lastUrl holds whatever the previous navigation recorded, including the URIs
				// stored by the launch helpers below.
				Uri lastUri = Uri.parse(lastUrl);

				if (lastUri != null) {
					scheme = lastUri.getScheme();
					
					// This list must match the schemes handled above, plus "mivorio"; a scheme
					// missing here would be reloaded in the WebView on about:blank instead of
					// relaunched.
					boolean launchUrl = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
							|| "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
							|| "sms".equals(scheme) || "smsto".equals(scheme);
							
					// Re-dispatching through handleUrlLoad relaunches the intent; for example,
					// lastUrl "tel:123" followed by about:blank opens the dialer again.
					if (launchUrl) {
						handleUrlLoad(view, lastUri);
						return true;
					}
				}

				// For other schemes the last page is reloaded, and returning true keeps
				// about:blank itself from being shown.
				view.loadUrl(lastUrl);
				return true;
			}
			
			// Start normal web page loading
			lastUrl = url;
			return false;
		}
		
		/**
		 * lastUrl is recorded before launching, so about:blank can retry even when the launch
		 * fails. An errorId of 0 suppresses the toast, and callers ignore the return value.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int errorId) {
			lastUrl = uri.toString();

			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorId != 0) {
					Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		/**
		 * Same pattern as launchIntentWithFallback, but the intent comes from
		 * IntentHelper.createSmsIntent and the failure toast is fixed.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				final Intent intent = IntentHelper.createSmsIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * The last URL that was loaded or launched; the about:blank branch reads it.
		 */
		String lastUrl = "";

		/**
		 * Null or empty URLs are consumed without loading and are stored as lastUrl. The
		 * request-based overload below passes its URL to the same handleUrlLoad, so behaviour
		 * matches across API levels.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			Uri uri = Uri.parse(url);
			
			return handleUrlLoad(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoad(view, request.getUrl());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Page start
			pageLoading = true;

			startRefreshSpinner();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Page load finished
			pageLoading = false;

			// refreshItem is null until the options menu exists; onCreateOptionsMenu restarts the
			// spinner if a load is still running then.
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			
			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();
		}
        
		@Override
        public void onLoadResource(WebView view, String url) {
        }
        
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
	}
	
	private static boolean staysInAssetFolder(String url) {
		String path = Uri.parse(url).getPath();

		if (path == null) {
			return false;
		}

		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection, doing nothing when
	 * webView is null or the method is missing or fails.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
				// Ignored
			} catch (IllegalAccessException e) {
				// Ignored
			} catch (InvocationTargetException e) {
				// Ignored
			}
		}
	}

	/*
	 * Page loading indicator
	 */
	MenuItem refreshItem;

	/**
	 * Replaces the refresh item with a progress layout; onPageFinished clears it back to null.
	 */
	protected final void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
		}
	}

	/*
	 * Options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the WebView client can start and stop the spinner on this item.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading) {
			startRefreshSpinner();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Consumes the refresh item; other items go to the superclass.
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/*
	 * Back button
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; the activity handles it only when there is no page
		// to go back to. webView must already be set by onCreate.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/*
	 * Activity lifecycle
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (parentIndex == -1) {
			parentIndex = AnalyticsHelper.getParentIndex(this);
		}
		
		setToolbarTitle(R.string.Website636303_activity_title);
		
		// The manager must be created here, before onPageFinished, onPause and onResume call
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeoChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Stores web databases under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// These two settings use APIs available only from Lollipop.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
	
		// Handle downloads
		webView.setDownloadListener(new DownloadListener() {
			// Hands the URL and MIME type to a viewer app; if none exists, it falls back to
			// IntentHelper.openUrl.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String startPage = "";
		Intent intent = getIntent();
		
		if (intent != null) {
			startPage = intent.getStringExtra("com.mivorio.dev459376.app855359.NAVIGATION_PAGE");
		}
		
		// With no start page, saved WebView state is restored if present; otherwise the configured
		// URL loads.
		if ((startPage == null) || startPage.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website636303_webview_content));
			}
		} else {
			String localPath = "file:///android_asset/Website636303" + startPage;

			// A path that climbs out of the asset folder with ".." falls back to the configured
			// URL.
			if (staysInAssetFolder(localPath)) {
				webView.loadUrl(localPath);
			} else {
				webView.loadUrl(getString(R.string.Website636303_webview_content));
			}
		}
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Retries the content ad into the same layout used in onCreate.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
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
        // Saves WebView history into the same bundle that onCreate restores when no start page is
        // given.
        webView.saveState(outState);  
    }  
  
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website636303_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private int pendingRequestCode = -1;

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a stored callback is handled here; everything else goes to the
		// superclass. An empty result array counts as denial, as does any single denied
		// permission. Clearing both fields afterwards stops a later result from answering the page
		// twice.
		if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
			boolean allowed = true;

			if (grantResults.length > 0) {
				for (int r : grantResults) {
					if (r != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			} else
				allowed = false;

			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
