/*
 * Runs on a TrackInfoLoader background thread. load points a MediaMetadataRetriever at the URL and
 * reads the tags, and deliver hands the tags, or null, to the TrackInfoCallback on the main
 * thread.
 */
package com.mivorio.dev459376.app855359;

import android.media.MediaMetadataRetriever;
import android.util.SparseArray;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote episode from its URL.
 */
public class StreamInfoTask extends TrackInfoLoader<String, SparseArray<String>>
{
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Returns the tags, or null when the retriever cannot read the URL.
     */
    @Override
    protected SparseArray<String> load(String uri)
    {
        // A new retriever is used for each call and is always released in the finally block.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A remote source needs the variant with request headers.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Errors from release are swallowed so they cannot replace the result being returned.
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing more to release.
            }
        }
    }

    @Override
    protected void deliver(SparseArray<String> tags)
    {
        callback.onTrackInfo(tags);
    }
}
