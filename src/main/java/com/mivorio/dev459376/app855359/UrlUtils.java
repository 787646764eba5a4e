/*
 * Answers questions about a link from its scheme or text alone: which links open an app screen,
 * which the WebView loads, how a tel: link is dialed and how an address is shortened for display.
 * Every method is static and keeps no state, so they can be called in any order.
 */
package com.mivorio.dev459376.app855359;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Reads the links a web screen routes: app screen links, phone numbers, what the WebView loads
 * itself, and how a link is shown in a message.
 */
public final class UrlUtils {
    /**
     * Scheme of the links that open one of the app's screens, e.g.
     * mivorio://Website636306/index.html (the screen's class name, then the page it loads).
     */
    static final String ACTIVITY_LINK_SCHEME = "mivorio";

    private UrlUtils() {
    }

    public static boolean isActivityLink(Uri uri) {
        // Exact, case-sensitive match; a link with no scheme has a null scheme and yields false.
        return ACTIVITY_LINK_SCHEME.equals(uri.getScheme());
    }

    /**
     * The link as a reader sees it, with its percent escapes decoded.
     */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * A web address without its http or https scheme and without a trailing slash, e.g.
     * "https://example.com/" is shown as "example.com".
     */
    public static String formatDisplayUrl(String url) {
        // The inline (?i) makes the scheme match ignore case, and the ^ anchor removes it only at
        // the start, so other schemes are left in place.
        String display = url.replaceFirst("^(?i)https?://", "");

        // Only one trailing slash is dropped, so two trailing slashes leave one behind.
        if (display.endsWith("/")) {
            display = display.substring(0, display.length() - 1);
        }
        return display;
    }

    /**
     * A tel: link as the dialer takes it: the number alone, keypad letters turned into digits and
     * separators (spaces, dashes, brackets, a leading "//") dropped.
     */
    public static Uri toDialUri(Uri uri) {
        // Keypad letters map as on a phone dial, A, B and C to 2 and so on, before separators are
        // stripped.
        String number = PhoneNumberUtils.convertKeypadLettersToDigits(uri.getSchemeSpecificPart());

        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(number), null);
    }

    /**
     * True for the links the WebView loads itself: web pages, local files, data and about pages,
     * and scripts.
     */
    public static boolean canLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();

        // Compared ignoring case, unlike isActivityLink; a relative link has a null scheme and is
        // refused.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)
                || "about".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme);
    }
}
