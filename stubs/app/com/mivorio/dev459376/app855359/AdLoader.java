package com.mivorio.dev459376.app855359;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader: it shows no ad. The ad container is emptied and hidden,
 * and an action waiting for an ad runs at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdConfig.AdPosition.CONTENT);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void runAfterAd(Activity activity, Runnable callback) {
        callback.run();
    }

    public static void onActivityStop(Activity activity) {
        // No ad is showing, so there is none to pause.
    }

    public static void onActivityRestart() {
        // No ad is showing, so there is none to resume.
    }
}
