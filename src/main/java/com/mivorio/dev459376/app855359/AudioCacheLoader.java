/*
 * Handles one intent at a time on the IntentService worker thread: reads the named file into a
 * fresh AudioCacheMap and, unless the service was destroyed meanwhile, registers it with
 * AudioCacheService. Every intent ends in one local broadcast whose action is the outcome and
 * which carries back the file name and the merge-and-delete flag, so the receiver can match it to
 * its request.
 */
package com.mivorio.dev459376.app855359;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a new map, registers the map under the file's name
 * and answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String BROADCAST_LOADED = "com.mivorio.dev459376.app855359.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev459376.app855359.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev459376.app855359.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev459376.app855359.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev459376.app855359.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev459376.app855359.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy and read on the worker thread, hence volatile; a read that finishes after
     * it is set answers CANCELLED and registers nothing.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The flag is not acted on here; it only travels back in the answer.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String action;
        if ((filename == null) || (filename.length() == 0)) {
            action = BROADCAST_ERROR;
        } else {
            // Registered only after a complete read, so a half-read map is never shared.
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.read(this, filename);
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerCache(filename, map);
                    action = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before the IOException it extends, so a missing
                // file gets its own answer.
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        answer.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
