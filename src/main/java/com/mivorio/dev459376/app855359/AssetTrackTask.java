/*
 * Produces the tags of an asset episode in load, reading them with MediaMetadataRetriever through
 * readTags, and passes whatever load returned, null included, to the callback in deliver.
 */
package com.mivorio.dev459376.app855359;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.SparseArray;

import java.io.IOException;

/**
 * Reads the tags of an episode shipped as an asset, from its file descriptor.
 */
public class AssetTrackTask extends TrackInfoLoader<AssetFileDescriptor, SparseArray<String>>
{
    private final TrackInfoCallback callback;

    public AssetTrackTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Returns the tags, or null when the retriever cannot read the asset. Closes the descriptor.
     */
    @Override
    protected SparseArray<String> load(AssetFileDescriptor descriptor)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor can point into the middle
            // of the packed application file.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release and close both run whether reading succeeded or not; their own failures are
            // swallowed so cleanup cannot replace the result.
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing more to release.
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                // The tags are read already.
            }
        }
    }

    @Override
    protected void deliver(SparseArray<String> tags)
    {
        callback.onTrackInfo(tags);
    }
}
