/*
 * Passes a finished track info result to the activity: it clears the task bookkeeping, removes the
 * get-info dialog, fills the activity's trackInfo fields and then opens the info dialog.
 */
package com.mivorio.dev459376.app855359;

import android.media.MediaMetadataRetriever;
import android.util.SparseArray;

/**
 * Receives the tags an episode's file holds and shows them in the list's track info dialog.
 */
public class TrackInfoCallback
{
    private final Podcast34651 activity;
    private final AudioItem item;

    public TrackInfoCallback(Podcast34651 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the file's title, album, artist and year, each falling back to what the item has,
     * and the item's description. Null tags (the file could not be read) show the item alone.
     */
    void onTrackInfo(SparseArray<String> tags)
    {
        // Null tags become an empty array, so every tagOr call falls back to the item.
        if (tags == null) {
            tags = new SparseArray<String>();
        }
        // Clears the task and pending item references now that the task has finished.
        activity.infoTask = null;
        activity.pendingInfoItem = null;
        // The get-info dialog is removed before the info dialog is shown.
        activity.removeDialog(Podcast34651.DIALOG_GET_TRACK_INFO_KEY);
        activity.trackInfoTitle = tagOr(tags, MediaMetadataRetriever.METADATA_KEY_TITLE, item.title);
        activity.trackInfoAlbum = tagOr(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, item.album);
        activity.trackInfoArtist = tagOr(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, item.artist);
        // The item has no year to fall back on, so a missing tag leaves it empty.
        activity.trackInfoYear = tagOr(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "");
        // Blanked so no value from an earlier dialog remains.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A fresh dialog starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Shown last, once every field the dialog reads has been set.
        activity.showDialog(Podcast34651.DIALOG_TRACK_INFO_KEY);
    }

    private static String tagOr(SparseArray<String> tags, int key, String fallback)
    {
        String value = tags.get(key);
        // A tag that is only whitespace, such as "  ", counts as missing.
        if (value == null || value.trim().length() == 0) {
            value = fallback;
        }
        return value;
    }
}
