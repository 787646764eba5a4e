/*
 * Carries the episode a statistics request was made for back to the episode list screen, so that
 * the finished MetadataTask shows that item's track info with whatever figures came back.
 */
package com.mivorio.dev459376.app855359;

/**
 * Receives a live stream's statistics for the track info dialog of the episode list.
 */
public class MetadataCallback
{
    private final Podcast34651 activity;
    private final AudioItem item;

    public MetadataCallback(Podcast34651 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The server answered with its statistics line, or could not be reached
     * (StreamMetadata.empty()): the dialog shows what there is.
     */
    void onMetadata(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * The server's /7.html answer is not a statistics line: the stream is remembered so that it
     * is not asked again, and the dialog shows what the item has.
     */
    void onBadHtml()
    {
        // Set before showTrackInfo runs, so the screen already sees this stream as answering badly
        // while it builds the dialog.
        activity.lastBadHtml = item.uri;
        activity.showTrackInfo(item, StreamMetadata.empty());
    }
}
