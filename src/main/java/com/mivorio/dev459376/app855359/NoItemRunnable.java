/*
 * Keeps the screen it acts on; run removes the track info dialog by its key first and then shows a
 * long toast on that screen.
 */
package com.mivorio.dev459376.app855359;

import android.widget.Toast;

/**
 * Posted when the track info progress dialog opens without an episode to read: closes the dialog
 * and says so.
 */
public class NoItemRunnable implements Runnable
{
    private final Podcast34651 activity;

    public NoItemRunnable(Podcast34651 activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.removeDialog(Podcast34651.DIALOG_GET_TRACK_INFO_KEY);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
