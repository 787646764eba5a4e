/*
 * When run, removes the dialog kept under DIALOG_GET_TRACK_INFO_KEY and shows a long toast that
 * puts the item's title into the track_info_asset_error string; it touches the activity's dialogs
 * and shows a toast, which belong on the UI thread.
 */
package com.mivorio.dev459376.app855359;

import android.widget.Toast;

/**
 * Posted when an asset episode's file cannot be opened for its track info: closes the progress
 * dialog and says so.
 */
public class AssetErrorRunnable implements Runnable
{
    private final Podcast34651 activity;
    private final AudioItem item;

    public AssetErrorRunnable(Podcast34651 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run()
    {
        activity.removeDialog(Podcast34651.DIALOG_GET_TRACK_INFO_KEY);
        Toast.makeText(activity, activity.getString(R.string.track_info_asset_error, item.title),
                Toast.LENGTH_LONG).show();
    }
}
