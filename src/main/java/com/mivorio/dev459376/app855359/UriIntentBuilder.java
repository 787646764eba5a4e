/*
 * Produces the Uri handed out for a link: build only lower-cases its scheme, while
 * buildExternalUri puts the same normalized link in a VIEW intent and flattens that intent into a
 * single intent: URI.
 */
package com.mivorio.dev459376.app855359;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the URIs that the web screens hand to other apps.
 */
public final class UriIntentBuilder {
    private UriIntentBuilder() {
    }

    /**
     * The URI an intent for this link needs: the link with its scheme in lower case, since intent
     * filters match schemes case-sensitively. The second argument is not used.
     */
    public static Uri build(Uri uri, int unused) {
        return uri.normalizeScheme();
    }

    /**
     * A link the WebView cannot load, written as an intent: URI that views it in another app
     * (IntentHelper.openUrl opens it).
     */
    public static Uri buildExternalUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.normalizeScheme());

        // Stored in the intent: URI, so the intent it turns back into only matches activities
        // whose filters list BROWSABLE.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
    }
}
