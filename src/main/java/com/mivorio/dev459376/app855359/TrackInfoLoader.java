/*
 * Subclasses supply load and deliver, while the final doInBackground and onPostExecute limit each
 * run to one source and skip delivery once the task is cancelled. readTags is shared by subclasses
 * that use a retriever.
 */
package com.mivorio.dev459376.app855359;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.SparseArray;

/**
 * Base of the track info tasks: loads the information of one source in the background and hands
 * it to the task's callback on the main thread. A cancelled task (cancel(true), e.g. when the
 * progress dialog is cancelled) hands nothing over.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * The retriever keys the track info dialog shows.
     */
    static final int[] TAG_KEYS = {
            MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_YEAR
    };

    /**
     * Loads the information of the source; runs on the background thread.
     */
    protected abstract Result load(Params source);

    /**
     * Hands the information to the callback; runs on the main thread, only when not cancelled.
     */
    protected abstract void deliver(Result result);

    /**
     * Final, so subclasses cannot skip the cancel check; only sources[0] is loaded and any further
     * sources are ignored.
     */
    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... sources)
    {
        // Returns null without loading when no source is given or the task was cancelled before it
        // started.
        if (sources == null || sources.length == 0 || isCancelled()) {
            return null;
        }
        return load(sources[0]);
    }

    @Override
    protected final void onPostExecute(Result result)
    {
        // Keeps deliver from running for a task that is cancelled.
        if (!isCancelled()) {
            deliver(result);
        }
    }

    /**
     * Reads the tags of TAG_KEYS from a retriever whose data source is set; a tag the source
     * lacks is left out.
     */
    static SparseArray<String> readTags(MediaMetadataRetriever retriever)
    {
        SparseArray<String> tags = new SparseArray<String>();
        for (int key : TAG_KEYS) {
            // extractMetadata returns null for a key the source lacks, and that key is left out of
            // the result.
            String value = retriever.extractMetadata(key);
            if (value != null) {
                tags.put(key, value);
            }
        }
        return tags;
    }
}
