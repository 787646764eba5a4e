/*
 * Runs the same checks against each of the three web screens, each opened through Robolectric
 * setup() with the main looper then idled. route() hands a URL to the WebViewClient set on the
 * screen's WebView, as a link tap would. The started Intent, toast, loaded URL or history step
 * that follows is then read from Robolectric's shadows. Tests that use checkActivities(true) make
 * unresolved intents fail, which sends the screens down their no-app paths.
 */
package com.mivorio.dev459376.app855359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The three web screens: their pages, link routing, refresh, Back, downloads and geolocation. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Every test loops over this list, so a screen that is not listed here is not tested.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Website636303.class, Website636306.class, Website636307.class);
    /**
     * Both activityLinkOpensTheNamedScreen and navigationPageExtraLoadsThatPage depend on this
     * extra name.
     */
    private static final String PAGE_EXTRA = "com.mivorio.dev459376.app855359.NAVIGATION_PAGE";

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling runs work that setup() left on the main looper, before the test reads the
        // WebView's state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static boolean route(Activity activity, String url) {
        // A true result means the screen handled the URL itself, for example by starting an Intent
        // or showing a toast; false means the WebView loads it.
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView(activity), url);
    }

    private static String assetPage(String screen) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(screen + "/index.html")) {
            // The \A delimiter makes the Scanner return the whole file as one token; an empty file
            // would throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void eachScreenOpensItsPage() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, null);
            // The screen's asset folder must carry the class's simple name, for example
            // Website636303/index.html.
            assertEquals("file:///android_asset/" + screen.getSimpleName() + "/index.html",
                    shadowOf(webView(activity)).getLastLoadedUrl());
            // The title string is found by the name <SimpleName>_activity_title; a missing
            // resource gives id 0, and getString then throws.
            assertEquals(activity.getString(activity.getResources().getIdentifier(screen.getSimpleName() + "_activity_title",
                    "string", activity.getPackageName())), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        }
    }

    /** Every link of the page itself goes to the app that takes it, on each screen. */
    @Test
    public void pageLinksStartTheMatchingIntent() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, null);
            // Group 1 is the whole href and group 2 its scheme; http and file links are not
            // matched.
            Matcher link = Pattern.compile("href=\"((tel|sms|smsto|mailto|geo|market|vnd\\.youtube):[^\"]*)\"")
                    .matcher(assetPage(screen.getSimpleName()));
            int links = 0;
            while (link.find()) {
                links++;
                String url = link.group(1);
                String scheme = link.group(2);
                assertTrue(url, route(activity, url));
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (scheme.equals("tel")) {
                    assertEquals(Intent.ACTION_DIAL, started.getAction());
                    // Uri.decode undoes any encoding of the data, such as + written as %2B, so the
                    // page's tel link must name +15550100.
                    assertEquals("tel:+15550100", Uri.decode(started.getData().toString()));
                } else if (scheme.startsWith("sms")) {
                    assertEquals(Intent.ACTION_SENDTO, started.getAction());
                    // sms and smsto both start SENDTO with their own scheme, and a body=Hello
                    // query is carried over into the sms_body extra.
                    assertEquals(scheme + ":+15550100", Uri.decode(started.getData().toString()));
                    assertEquals(url.contains("body=Hello") ? "Hello" : null, started.getStringExtra("sms_body"));
                } else {
                    assertEquals(Intent.ACTION_VIEW, started.getAction());
                    // mailto, geo, market and vnd.youtube open as VIEW with the URL unchanged.
                    assertEquals(url, started.getData().toString());
                }
            }
            // Each page must contain exactly seven such links; adding or removing one on a page
            // changes this count.
            assertEquals(7, links);
        }
    }

    @Test
    public void linkWithNoAppShowsItsMessage() {
        String[][] cases = {
                {"tel:5550100", "dialer_not_available"},
                {"sms:5550100", "no_app_found_to_open_url"},
                {"mailto:a@example.com", "no_email_clients_configured"},
                {"geo:0,0", "no_app_found_to_open_map_location"},
                {"market://details?id=x", "no_app_found_to_open_market_link"},
                {"vnd.youtube:abc", "no_app_found_to_open_url"}};
        // With this setting Robolectric throws ActivityNotFoundException for any Intent that no
        // installed activity takes, so every link below meets the no-app case.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, null);
            for (String[] c : cases) {
                // The screen still reports the link as handled, and shows the matching message
                // instead of starting anything.
                assertTrue(route(activity, c[0]));
                assertEquals(c[0], activity.getString(activity.getResources().getIdentifier(c[1], "string",
                        activity.getPackageName())), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void activityLinkOpensTheNamedScreen() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, null);
            // In a mivorio link the host names the screen class to open, and the path is passed on
            // as the page extra.
            assertTrue(route(activity, "mivorio://Website636307/index.html"));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Website636307.class.getName(), started.getComponent().getClassName());
            assertEquals("/index.html", started.getStringExtra(PAGE_EXTRA));

            // An unknown screen name starts nothing and instead shows "Failed to open " followed
            // by the link.
            assertTrue(route(activity, "mivorio://Nowhere/"));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("Failed to open mivorio://Nowhere/", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aboutBlankReplaysTheLastLink() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, null);
            // The returned value is not needed; the Intent is taken from the queue so the replayed
            // one can be told apart.
            route(activity, "geo:1,2");
            shadowOf(activity).getNextStartedActivity();
            assertTrue(route(activity, "about:blank"));
            // about:blank starts the last handled link again, here the geo link.
            assertEquals("geo:1,2", shadowOf(activity).getNextStartedActivity().getDataString());

            // After a web page, about:blank loads that page again.
            assertFalse(route(activity, "file:///android_asset/other.html"));
            assertTrue(route(activity, "about:blank"));
            assertEquals("file:///android_asset/other.html", shadowOf(webView(activity)).getLastLoadedUrl());
        }
    }

    @Test
    public void refreshReloadsWithTheSpinnerShownThenHidden() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, null);
            WebView webView = webView(activity);
            MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
            assertTrue(activity.onOptionsItemSelected(refresh));
            // Refresh reloads the current page instead of loading a new URL.
            assertEquals(1, shadowOf(webView).getReloadInvocations());

            String url = shadowOf(webView).getLastLoadedUrl();
            shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
            // While a page loads, the refresh item's action view is a ProgressBar; when loading
            // finishes, the action view is cleared.
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            assertNull(refresh.getActionView());
        }
    }

    @Test
    public void backWalksThePageHistory() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, null);
            WebView webView = webView(activity);
            String first = shadowOf(webView).getLastLoadedUrl();
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            // With only one history entry there is nothing to go back to, so Back does not call
            // goBack. Its return value is not checked here.
            shadowOf(webView).pushEntryToHistory(first);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals(0, shadowOf(webView).getGoBackInvocations());

            // A followed link stays in the WebView, which adds it to its history.
            assertFalse(route(activity, "file:///android_asset/other.html"));
            shadowOf(webView).pushEntryToHistory("file:///android_asset/other.html");
            // With two entries, Back goes back once, the key event counts as handled, and the URL
            // returns to the first page.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            assertEquals(first, webView.getUrl());
        }
    }

    @Test
    public void navigationPageExtraLoadsThatPage() {
        for (Class<? extends Activity> screen : SCREENS) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(PAGE_EXTRA, "/news.html");
            assertEquals("file:///android_asset/" + screen.getSimpleName() + "/news.html",
                    shadowOf(webView(open(screen, intent))).getLastLoadedUrl());
        }
        // A page that leaves the asset folder is not loaded; the screen's own page is.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website636303.class)
                .putExtra(PAGE_EXTRA, "/../../../data/secret.html");
        // A path containing .. that would leave the screen's asset folder is ignored, and the
        // screen loads its index.html instead.
        assertEquals("file:///android_asset/Website636303/index.html",
                shadowOf(webView(open(Website636303.class, intent))).getLastLoadedUrl());
    }

    @Test
    public void savedStateBringsBackThePage() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> first = Robolectric.buildActivity(screen).setup();
            // After this push the WebView's URL is other.html, so the saved state carries that
            // page rather than index.html.
            shadowOf(webView(first.get())).pushEntryToHistory("file:///android_asset/other.html");
            Bundle state = new Bundle();
            first.saveInstanceState(state);
            // A new activity built from the saved Bundle must show the same page again.
            Activity again = Robolectric.buildActivity(screen).setup(state).get();
            assertEquals("file:///android_asset/other.html", webView(again).getUrl());
        }
    }

    @Test
    public void downloadGoesToAViewer() {
        String url = "http://localhost:18734/episode1.mp3";
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, null);
            // The arguments are URL, user agent, content disposition, MIME type and content
            // length; a viewer Intent is built from the URL and the MIME type.
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
            assertEquals("audio/mpeg", started.getType());
        }
    }

    @Test
    public void downloadWithNoViewerForItsTypeOpensTheUrl() {
        String url = "http://localhost:18734/episode1.mp3";
        // Only a browser is installed: it views http links but takes no file type.
        ComponentName browser = new ComponentName("browser", "browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // Adding the activity and then the filter means only untyped http VIEW Intents resolve;
        // with checkActivities on, the typed Intent finds no activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, null);
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "application/x-unknown", 10);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, started.getDataString());
            // When no viewer takes the MIME type, the screen opens the URL again without a type,
            // so the browser can take it.
            assertNull(started.getType());
        }
    }

    @Test
    public void geolocationIsDenied() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, null);
            final List<Object> answer = new ArrayList<>();
            shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost",
                    (origin, allow, retain) -> { answer.add(origin); answer.add(allow); answer.add(retain); });
            assertEquals("[http://localhost, false, false]", answer.toString());
        }
    }
}
