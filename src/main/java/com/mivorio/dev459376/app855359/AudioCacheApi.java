/*
 * Keys are episode URIs; a StatusListener is told the key and its new state when a state changes.
 */
package com.mivorio.dev459376.app855359;

/**
 * Read access to the audio cache: the state and the saved position of an episode by its URI.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    CacheItem.CacheState getStatus(String key);

    int getProgress(String key);
}
