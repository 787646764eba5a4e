/*
 * Holds an activity and an intent and, when run, starts the intent's screen from that activity; as
 * a Runnable it can be posted or handed to code that runs it later.
 */
package com.mivorio.dev459376.app855359;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen once the ad shown before it is done.
 */
public class AdCallback implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public AdCallback(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
