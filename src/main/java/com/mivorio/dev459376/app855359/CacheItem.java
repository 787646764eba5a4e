/*
 * Holds one episode's cache record and turns its state into a localized label through the string
 * resource ID each enum constant keeps; a copy constructor duplicates all four fields.
 */
package com.mivorio.dev459376.app855359;

import android.content.Context;

/**
 * One entry of an audio cache map: the state of the episode, whether its file is saved on disk,
 * the path of that file and the playback position.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheState(int labelId)
        {
            this.labelId = labelId;
        }

        /**
         * Resolves the stored resource ID through the given context, so the label follows the
         * app's current language.
         */
        public final String getLabel(Context context)
        {
            return context.getString(labelId);
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean saved;
    public String fileName = "";
    public int progress = -1;

    public CacheItem()
    {
    }

    /**
     * Package-private; fileName is shared rather than duplicated, which strings allow because they
     * cannot change.
     */
    CacheItem(CacheItem other)
    {
        state = other.state;
        saved = other.saved;
        fileName = other.fileName;
        progress = other.progress;
    }

    /**
     * Returns a new instance on every call, with state NONE, saved false, an empty file name and
     * progress -1.
     */
    public static CacheItem emptyItem()
    {
        return new CacheItem();
    }
}
