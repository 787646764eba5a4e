/*
 * Writes, on the IntentService worker thread, the map AudioCacheService has registered under the
 * intent's file name, and answers with a local broadcast carrying that name. onCreate puts the
 * service in the foreground before any intent is handled, and buildNotification is shared with
 * AudioCacheUpdater. Once the service is destroyed, cancelled turns every later intent into
 * CANCELLED without a write.
 */
package com.mivorio.dev459376.app855359;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file name to that file in the app's files and answers
 * SAVED, CANCELLED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String BROADCAST_SAVED = "com.mivorio.dev459376.app855359.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev459376.app855359.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev459376.app855359.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev459376.app855359.extra.FILENAME";

    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The saver and the updater use different notification ids, so each has its own
        // notification.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this, getString(R.string.status_saving_cache)));
    }

    /**
     * The notification of the cache services that run in the foreground, on the cache service's
     * channel.
     */
    static android.app.Notification buildNotification(Context context, String title)
    {
        // audio_cache is the notification channel id; on platforms with channels that channel has
        // to exist for the notification to show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(title)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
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
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action;
        // With no map registered there is nothing to write, so ERROR is answered and no file is
        // touched.
        if (map == null) {
            action = BROADCAST_ERROR;
        } else if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                map.write(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
