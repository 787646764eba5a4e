/*
 * Turns links from web screens into started activities. An activity link's host is matched,
 * ignoring case, against the app's screen list and started by class name with the link's path as
 * an extra; any other URL is parsed as an intent URI and handed to the system; sms and smsto links
 * become a SENDTO intent whose text comes from the query. The methods share no state, and each
 * builds its intent from its arguments alone.
 */
package com.mivorio.dev459376.app855359;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Starts what a web screen's links ask for: one of the app's screens, another app for a URL,
 * or a text message.
 */
public final class IntentHelper {
    /**
     * Extra key for the link's path; openActivityLink sets it only when the path is non-empty.
     */
    static final String NAVIGATION_PAGE = "com.mivorio.dev459376.app855359.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens the screen an activity link names (mivorio://Website636306/news.html opens
     * Website636306 with the page "/news.html"). Returns false when the app has no such screen.
     */
    public static boolean openActivityLink(Context context, Uri uri) {
        String screen = uri.getHost();

        for (String name : context.getResources().getStringArray(R.array.activity_000_classes)) {
            // A link without a host gives null, which never equals a name, so the method returns
            // false; case is ignored, so the host "website636306" still opens Website636306.
            if (name.equalsIgnoreCase(screen)) {
                Intent intent = new Intent();
                // The class name is IntentHelper's own Java package plus the array entry, with the
                // array's spelling.
                intent.setClassName(context, IntentHelper.class.getPackage().getName() + "." + name);

                String page = uri.getPath();
                if ((page != null) && !page.isEmpty()) {
                    intent.putExtra(NAVIGATION_PAGE, page);
                }
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Views a URL, or an intent: URI from UriIntentBuilder.buildExternalUri, in another app.
     * Throws ActivityNotFoundException when no app takes it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent;

        try {
            // URI_INTENT_SCHEME rebuilds the intent an intent: URI encodes; a plain https URL
            // becomes an ACTION_VIEW intent for that URL.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            // A malformed URI surfaces unchecked, so callers need no URISyntaxException handler.
            throw new IllegalArgumentException(e);
        }
        context.startActivity(intent);
    }

    /**
     * The intent that writes a text message for an sms: or smsto: link: the recipients go in the
     * link, a "body" parameter becomes the message text.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        // The encoded part is split before decoding, so an encoded '?' inside a recipient is not
        // taken as the query start; sms:%2B123,456?body=Hi%20there gives recipients "+123,456" and
        // text "Hi there".
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        String recipients = Uri.decode((query < 0) ? part : part.substring(0, query));
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, recipients, null));

        if (query >= 0) {
            // Only the first '?' starts the query; every parameter named body sets the text, so
            // the last one wins, and other parameters are ignored.
            for (String parameter : part.substring(query + 1).split("&")) {
                if (parameter.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(parameter.substring("body=".length())));
                }
            }
        }
        return intent;
    }
}
