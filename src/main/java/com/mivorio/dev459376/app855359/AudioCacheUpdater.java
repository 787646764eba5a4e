/*
 * Takes the map registered with AudioCacheService under the intent's file name or, when there is
 * none, reads it from that file, a missing file giving an empty map, and registers it for later
 * users. The key's item then gets the path, the saved flag and DOWNLOADED, and the whole map is
 * written back on the worker thread. The answer copies every extra of the request, so the receiver
 * gets the key, the path and its own extras back.
 */
package com.mivorio.dev459376.app855359;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the item becomes saved
 * and DOWNLOADED with its path, the file is written, and SAVED (with the received extras, among
 * them the autoplay ones), ERROR or CANCELLED is answered. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev459376.app855359.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.mivorio.dev459376.app855359.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev459376.app855359.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev459376.app855359.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev459376.app855359.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev459376.app855359.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev459376.app855359.extra.PATH";

    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.buildNotification(this, getString(R.string.status_saving_cache)));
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
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        // The action has to match and every extra has to be non-empty; otherwise ERROR is answered
        // and nothing is read or written.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || (filename == null) || (filename.length() == 0)
                || (key == null) || (key.length() == 0) || (path == null) || (path.length() == 0)) {
            action = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // Not in memory: start from what the file holds.
                    map = new AudioCacheMap(null);
                    try {
                        map.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // No file yet; it is written below.
                    }
                    // Registered before the cancelled check, so the map stays registered even when
                    // the update is then cancelled.
                    AudioCacheService.registerCache(filename, map);
                }
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else {
                    // The path and saved flag are in place before setStatus announces DOWNLOADED,
                    // so a status listener that looks the item up finds them.
                    map.setPath(key, path);
                    map.setSaved(key, true);
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // If this write fails, the in-memory map keeps the update while ERROR is
                    // answered.
                    map.write(this, filename);
                    action = BROADCAST_SAVED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras is null for a request without extras.
        if (intent.getExtras() != null) {
            answer.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
