/*
 * Keeps a map of cached audio items, keyed by URI, with status, progress, file path and a saved
 * flag for each, and stores that map in named cache files through separate loader and saver
 * services. Downloads go to a file downloader service; this service tracks them with a pending set
 * and a counter, shows one foreground notification while any are active, and reports results as
 * local broadcasts. The active map lives in `cache`, and a static registry maps each cache file
 * name to its map. `savingFile`, `loadingFile` and `pendingFile` stop the same file from being
 * saved or loaded twice at once, and the two change timestamps decide whether a save is needed.
 * `onCreate` must register the four receivers before any worker results arrive; those receivers
 * turn worker broadcasts into map updates, and when the last active download ends they save and
 * leave the foreground.
 */
package com.mivorio.dev459376.app855359;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through ServiceBinder and call the public methods directly;
 * other callers start it with action intents handled in onStartCommand. The accessor methods
 * forward to `cache` and return defaults once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Set in onCreate; it creates the notification channel and posts progress updates under the
     * same id used by startForeground.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so text and progress set by an earlier call stay on the builder
     * until a later call overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Empty means no file has been chosen, and setCurrent treats that case as a first selection.
     * Download intents carry this name so their results can be matched back to the active map.
     */
    private String currentFile = "";

    /**
     * Change tracking uses two timestamps: lastChangeTime is set on every status change and after
     * loads, and lastSaveTime is set to the start of the save of savingFile when the saver confirms
     * it. Both start at 0, so nothing counts as changed until the first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Recorded when a saver is started and copied into lastSaveTime on SAVED. Example: save starts
     * at 1000, a status change at 1500, SAVED arrives at 2000; lastSaveTime becomes 1000, and 1500
     * > 1000 keeps hasChanged true.
     */
    private long savingStartTime;

    /**
     * Name of the file whose save is in progress, or empty. startSaving skips this name, and the
     * saver receiver ignores broadcasts for any other name. Starting a save of a different file
     * replaces it, so late replies for the earlier file are then ignored.
     */
    private String savingFile;

    /**
     * Incremented once for each download startDownloadWithOptions starts. It is decremented when a
     * completion, cancel or error arrives for a pending or current item, and clamped at 0.
     * Reaching 0 triggers a save and removes the foreground notification.
     */
    private int activeDownloads;

    /**
     * loadFile does nothing for a name equal to this one; the loader's CANCELLED, FILE_NOT_FOUND
     * and ERROR handlers act only when the name matches.
     */
    private String loadingFile;
    /**
     * After any saver outcome for savingFile, a non-empty value here is loaded and cleared.
     * loadFile and a normal LOADED also clear it when they handle the same name.
     */
    private String pendingFile = "";

    /**
     * URIs with a download in flight. It is created lazily and set back to null when it becomes
     * empty, so isPending must treat null as "none".
     */
    private Set<String> pendingDownloads;

    /**
     * Each of the four receivers is registered in onCreate only while its field is null, and is
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Given to every map this service creates or adopts; it turns a map's delete result into a
     * DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
        {
            @Override
            public final void onDelete(final String key, final String path, final boolean success)
            {
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    // Deleting failed, report the error.
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    // Currently active cache map.
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    // Cache maps registered by cache file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Request to save the current cache if it has changed.
     * @param context
     * @param cacheService  Service instance to save directly. If cacheService is null a save intent is sent
     *                       instead.
     */
    static void requestSave(Context context, AudioCacheService cacheService)
    {
        // With a service instance the check and save happen at once. Without one, a SAVE_CACHE
        // intent with ONLY_IF_CHANGED starts or reaches the service, which then checks hasChanged
        // itself. A null context does nothing.
        if (context != null) {
            if (cacheService != null) {
                cacheService.saveIfChanged();
            } else {
                // No FILENAME extra is set, so onStartCommand falls back to currentFile.
                Intent intent = new Intent("com.mivorio.dev459376.app855359.AudioCache.action.SAVE_CACHE", null,
                        context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev459376.app855359.extra.ONLY_IF_CHANGED", true);
                context.startService(intent);
            }
        }
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry. The registry is static,
     * so entries outlive a single service instance within the process.
     */
    public static void registerCache(String name, AudioCacheMap map)
    {
        if ((name != null) && (name.length() > 0)) {
            if (cacheMaps == null) {
                // Create the registry on first use.
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name, map);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Saves the active map under currentFile; startSaving ignores the call while currentFile is
     * empty.
     */
    private void saveIfChanged()
    {
        if (hasChanged()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Sets a "notfound_" + filename flag in the private "AudioCacheService" preferences; preload
     * skips any file that has this flag. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Requires a non-empty name and a non-null map, and does nothing while that same name is
     * already being saved.
     */
    private void startSaving(String filename, AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0)) {

            // Check if specified map is already being saved. If yes we have nothing to do.
            if ((map != null) && (!filename.equals(savingFile))) {

                // The intent carries only the file name, so the map is first registered under that
                // name in the static registry that getCacheMap reads.
                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerCache(filename, map);
                intent.putExtra("com.mivorio.dev459376.app855359.extra.FILENAME", filename);

                // Set before the saver starts, so a second request for this file made before the
                // saver replies is skipped.
                savingFile = filename;
                savingStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on API 26 and above, and plain
                // startService below that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If no map is registered for the file, a fresh empty map becomes active and is registered,
     * and the file load starts. With merge, the previous map is merged into the new one in either
     * branch. A registered map gets both listeners re-attached, because onDestroy() may have
     * cleared them. currentFile is updated last.
     */
    private void setCurrentFile(final String filename, boolean merge)
    {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // No map for this file exists. Create new map & use it as current for now and start
            // loading the file.
            AudioCacheMap previous = cache;
            // This fresh map stays active until the loader reports; at that point LOADED calls
            // setCurrentFile again, and a different registered map for the name receives this one
            // by merge.
            cache = new AudioCacheMap(deleteCallback);
            if (merge && (previous != null)) {
                cache.merge(previous);
            }
            // Without the listener, status changes in this map would neither stamp lastChangeTime
            // nor broadcast.
            cache.statusListener = statusBroadcaster;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusBroadcaster;
            if (merge && (cache != null) && (map != cache)) {
                // Merge the previously active map into the map that is about to become active.
                map.merge(cache);
            }
            cache = map;
        }
        currentFile = filename;
    }

    private boolean hasChanged()
    {
        // Strictly greater: with both at 0 nothing is pending, and a change at 5000 stays pending
        // until a save started at 5000 or later is confirmed.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String name)
    {
        AudioCacheMap map = null;
        if ((name != null) && (name.length() > 0) && (cacheMaps != null)) {
            map = cacheMaps.get(name);
        }
        return map;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind creates a new wrapper around this instance, which gives the client direct
        // access to the public API.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Assigned in onCreate; receiver registration and every broadcast go through it, so messages
     * stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;    // Local Broadcast Manager instance

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Needed before the receivers below are registered and before any status broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because the
            // NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The id "audio_cache" matches the channel id used in getNotificationBuilder. Low
            // importance means the channel plays no sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            // Hidden on the lock screen, with no badge, lights or vibration, because the
            // notification only shows download progress.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or shared EMPTY map is replaced by a fresh one so that the listener below is
        // never attached to the shared instance.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(deleteCallback);
        }

        cache.statusListener = statusBroadcaster;

        // Receives the five downloader outcomes; FileDownloaderReceiver handles each of them.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app855359.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app855359.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev459376.app855359.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev459376.app855359.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app855359.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app855359.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance starts with no save in progress, so startSaving will not skip the
                // first request.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app855359.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise clears any load marker, so loadFile accepts the first request for any
                // name.
                loadingFile = "";
            }
        }

        // Receives the results for items that were passed to the cache updater because they belong
        // to a non-current cache file.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app855359.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START and SET_ITEM do nothing here except start the service or keep it running.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev459376.app855359.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev459376.app855359.AudioCache.action.SAVE_CACHE")) {
            // Saves the given cache file, or the current one if none is given.
            String filename = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILENAME");
            // When neither the extra nor currentFile gives a name, filename stays null or empty,
            // and startSaving then ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // Defaults to false, so an explicit SAVE_CACHE always saves; requestSave sets it to
            // true.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev459376.app855359.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                // Whatever name is chosen, the active map is registered under it and saved.
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev459376.app855359.AudioCache.action.LOAD_CACHE")) {

            // Loads the given cache file, or the current one if none is given.
            String filename = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }

            // loadFile ignores a null or empty name and a name that is already loading.
            loadFile(filename);

        } else if (action.equals("com.mivorio.dev459376.app855359.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev459376.app855359.AudioCache.action.DOWNLOAD")) {

            // Downloads remote file to the cache.
            String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev459376.app855359.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY", false);
            PendingIntent playPending = intent.getParcelableExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; callers of this action learn the outcome only from
            // broadcasts.
            startDownloadWithOptions(fromUri, overwrite, autoplay, playPending);

        } else if (action.equals("com.mivorio.dev459376.app855359.AudioCache.action.DELETE")) {
            // The key to delete is read from the FROM_URI extra, the same extra DOWNLOAD uses.
            String filename = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
            deleteCachedFile(filename);
        }

        // A service killed by the system is not restarted with a null intent, which onStartCommand
        // would not handle.
        return Service.START_NOT_STICKY;
    }

    // Called when service is no longer bound to.
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Receivers go first, so worker results that arrive later are not handled by this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this means saveIfChanged below is not skipped for a save that may still be
            // running, and no SAVED from that save will reach this instance.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while `cache` is still set. After it, the listeners are cleared so the map,
        // which may stay in the static registry, no longer calls into this instance;
        // setCurrentFile reattaches them.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /* Status listener and cache access */

    /**
     * Every status change marks the cache as changed and sends STATUS_CHANGE with the status name
     * and key.
     */
    private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status)
        {
            // Send broadcast
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is sent by enum name, and the FILE extra holds the item key, not a
                // cache file name.
                intent.putExtra("com.mivorio.dev459376.app855359.extra.STATUS", status.name());
                intent.putExtra("com.mivorio.dev459376.app855359.extra.FILE", key);
                localBroadcastManager.sendBroadcast(intent);
        }
    };

    /**
     * Returns false when there is no active map.
     */
    public final boolean hasItem(String key)
    {
        boolean exists = false;
        if (cache != null) {
            exists = cache.hasItem(key);
        }
        return exists;
    }

    /**
     * NONE when there is no active map.
     */
    @Override
    public final CacheItem.CacheState getStatus(String key)
    {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cache != null) {
            status = cache.getStatus(key);
        }
        return status;
    }

    /**
     * Dropped without notice when there is no active map.
     */
    public final void setStatus(String key, CacheItem.CacheState status)
    {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * -1 when there is no active map; for unknown keys the result comes from AudioCacheMap.
     */
    @Override
    public final int getProgress(String key)
    {
        int progress = -1;
        if (cache != null) {
            progress = cache.getProgress(key);
        }
        return progress;
    }

    public final void setProgress(String key, int progress)
    {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status)
    {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Falls back to CacheItem.emptyItem() so callers never receive null when no map is active.
     */
    public final CacheItem getItem(String key)
    {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.emptyItem();
        }

        return item;
    }

    public final void setSaved(String key, boolean saved)
    {
        if (cache != null) {
            cache.setSaved(key, saved);
        }
    }

    /**
     * Expects a non-null name. The loader is started with MERGE_AND_DELETE, and its LOADED reply
     * is handled in the merge branch of AudioCacheLoaderReceiver, which does not touch
     * loadingFile.
     */
    public final void preload(String filename)
    {
        if ((filename.length() > 0)) {
            // Files that are not found are put in preference store and if found here we don't bother scheduling
            //  them for loading (again).
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev459376.app855359.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev459376.app855359.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Example: with currentFile "a", setCurrent("b") registers the active map as "a", starts
     * saving it, then activates "b" from the registry, or as a new map plus a load. If no file was
     * current, the switch merges, so items recorded before any file was chosen carry over.
     */
    public final void setCurrent(String filename)
    {
        if ((filename.length() > 0)) {
            // With no active map, the code skips the register and save steps and goes straight to
            // setCurrentFile without merge.
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    // New and current file are same. Do nothing.
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    setCurrentFile(filename, true);
                    return;
                }
                // Store old current map (before we overwrite it) so we don't lose downloading progress etc.
                registerCache(currentFile, cache);

                // Initiate a save of outgoing cache.
                saveFile(currentFile);
            }
            // Set new current map & initiate load.
            setCurrentFile(filename, false);
        }
    }

    /**
     * The set ignores duplicates, so adding a key that is already pending changes nothing.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Never overwrites, and gives no play intent, so autoplay needs a PendingIntent from the
     * DOWNLOAD action or from startDownloadWithOptions.
     */
    public final boolean startDownload(String key, boolean autoplay)
    {
        return startDownloadWithOptions(key, false, autoplay, null);
    }

    /**
     * Returns true if the key is already pending, the file is already on disk, or a download was
     * started. Returns false for a null or empty URI, a null cache, or no network. The foreground
     * notification is started with a download.
     */
    public final boolean startDownloadWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent)
    {
        boolean success = false;
        // This returns before the counter is touched, so repeated requests for one URI count as
        // one active download.
        if (isPending(fromUri)) {
            // Downloading file is already pending
            success = true;
        } else {
            if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
                // isCached() only says that the file was recorded as saved. It may have been removed
                // since, in which case the code falls through to download it again.
                if (!overwrite && cache.isCached(fromUri)) {
                    // A key for URI exists & we don't want to overwrite. Check to see if file is really there
                    String path = cache.getFilePath(fromUri);
                    // isCached can be true for a file that has since been removed; in that case
                    // success stays false and the download below runs.
                    if (new File(path).exists()) {
                        // File is in cache. Set state of key to ready & broadcast message.
                        setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev459376.app855359.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(intent);
                        success = true;
                    }
                }

                // With no network the method returns false and sends no broadcast.
                if ((!success) && NetworkChecker.isAvailable()) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Every counted start is later matched by one decrement in a result receiver,
                    // which then leaves the foreground at 0.
                    ++activeDownloads;
                    // A fixed id, so all concurrent downloads share one notification, and the
                    // progress updates use the same id.
                    startForeground(R.id.audio_download_notification, notification);

                    // Queue the item in the cache and set up its path.
                    setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    // The return value of mkdirs is ignored; it returns false when the directory
                    // already exists.
                    new File(cache.getDirectory()).mkdirs();
                    String toPath = cache.buildPath(fromUri);
                    cache.setPath(fromUri, toPath);

                    // Start download service to get file.
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", fromUri);
                    // Read back from the map after setPath, instead of passing toPath directly.
                    intent.putExtra("com.mivorio.dev459376.app855359.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.mivorio.dev459376.app855359.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY", autoplay);
                    // Receivers compare this tag with currentFile. If the current file has changed
                    // by the time the result arrives, the result can be sent on to the cache
                    // updater.
                    intent.putExtra("com.mivorio.dev459376.app855359.extra.AUDIO_CACHE_FILENAME", currentFile);
                    // Time stamp of the request.
                    intent.putExtra("com.mivorio.dev459376.app855359.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null) {
                        intent.putExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    // Don't overwrite an existing file.
                    intent.putExtra("com.mivorio.dev459376.app855359.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    // Rejects HTML responses, such as error pages returned in place of audio.
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev459376.app855359.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(intent);
                    // Marks the URI so later requests return early at the top and result handlers
                    // decrement the counter for it.
                    addPending(fromUri);

                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Acts only for QUEUED or DOWNLOADING items and leaves the status alone; the downloader's
     * CANCELLED broadcast sets CANCELLED and updates the counter.
     */
    public final void cancelDownload(String key)
    {
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheState status = cache.getStatus(key);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev459376.app855359.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev459376.app855359.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev459376.app855359.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is recorded as cached, even if the path is empty or the
     * deletion later fails, because the deletion is asynchronous. Returns false when there is no
     * map, the key is empty, external storage is unavailable or the key is not cached.
     */
    public final boolean deleteCachedFile(final String key)
    {
        boolean ok = false;

        if ((cache != null) && (key != null) && (key.length() > 0)) {
            if (ExternalStorage.isAvailable()) {
                if (cache.isCached(key)) {
                    final String path = cache.getFilePath(key);
                    if ((path != null) && (path.length() > 0)) {
                        // Delete the file in the background and report the result on completion.
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // On success the item is kept as READY with its saved flag
                                        // cleared, so a later startDownload downloads it again.
                                        setSaved(key, false);
                                        setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        // Deleting failed, report the error.
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            // File not on disc, just update registers & exit
                            cache.setSaved(key, false);
                            setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    ok = true;
                }
            }
        }
        return ok;
    }

    /* Helper methods */

    public final String getFilePath(String key)
    {
        // "" when there is no active map.
        String filePath = "";
        if (cache != null) {
            filePath = cache.getFilePath(key);
        }
        return filePath;
    }

    public final boolean isCached(String key)
    {
        boolean cached = false;
        if (cache != null) {
            cached = cache.isCached(key);
        }
        return cached;
    }

    /**
     * Broadcast intent that an error has occurred.
     */
    final void broadcastError()
    {
        // FILE is sent empty and there is no message; the saver, loader and downloader failures
        // without a message all use this.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app855359.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast intent that an error has occurred, with an error message for the given file.
     * @param filename
     * @param errorMessage
     */
    final void broadcastErrorMessage(final String filename, final String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app855359.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev459376.app855359.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* Internal receivers, used to get messages from the file downloader. */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Example: a download tagged "a" finishing while "b" is current gives isCurrent false.
            // It is still applied to the active map if that map has the URI, and DOWNLOADED also
            // sends it to the updater for "a".
            final String intentFilename = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = (intentFilename != null) && intentFilename.equals(currentFile);
            if ("com.mivorio.dev459376.app855359.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
                // Results that are neither current nor present in the active map are dropped here.
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // If the URI is already pending, adding it again changes nothing; otherwise
                    // this makes isPending true for it.
                    addPending(fromUri);

                    // Tell listeners that we have started downloading something.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev459376.app855359.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.mivorio.dev459376.app855359.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.TO_PATH");
                        // The saved flag is set before the status change, so listeners reacting to
                        // DOWNLOADED already see the item as cached.
                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Start playing the downloaded file if requested.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // send throws CanceledException if the PendingIntent was
                                    // cancelled; that case is swallowed.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Intent was cancelled, nothing to play.
                                }
                            }
                        }

                        // Must be computed before the removal below, which would otherwise make
                        // isPending false.
                        boolean isPendingCurrent = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The clamp keeps extra results from driving the counter below 0.
                        // stopForeground(true) also removes the notification.
                        if (isPendingCurrent) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Items of another cache file are handed to the cache updater.
                    final String toPath = !isCurrent ? intent.getStringExtra("com.mivorio.dev459376.app855359.extra.TO_PATH") : "";
                    // Runs for any tagged non-current result, whether or not the active map had
                    // the item. All the original extras are copied, and the updater receiver reads
                    // AUTOPLAY, AUTOPLAY_INTENT, KEY and PATH from its SAVED broadcast.
                    if (!isCurrent && (intentFilename != null) && (intentFilename.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0)) {
                        Intent serviceIntent = new Intent("com.mivorio.dev459376.app855359.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Include all extras of the received intent.
                            serviceIntent.putExtras(intent.getExtras());
                        }
                        serviceIntent.putExtra("com.mivorio.dev459376.app855359.extra.AUDIO_CACHE_FILENAME", intentFilename);
                        serviceIntent.putExtra("com.mivorio.dev459376.app855359.extra.KEY", fromUri);
                        serviceIntent.putExtra("com.mivorio.dev459376.app855359.extra.PATH", toPath);

                        // The updater is started as a foreground service because this may run
                        // while the app is in the background.
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            }
            if ("com.mivorio.dev459376.app855359.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cache.hasItem(fromUri))) {
                    // Byte counts are cast to int for the progress bar; for example, a total of
                    // 5000000 with 1250000 received shows 25 percent.
                    long progress = intent.getLongExtra("com.mivorio.dev459376.app855359.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev459376.app855359.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.TO_PATH");
                    if (filename != null) {
                        // Show only the file name part of the path.
                        int slashIndex = filename.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = filename.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            filename = filename.substring(slashIndex + 1);
                        }
                    } else {
                        filename = "";
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posting under the foreground id replaces the content of the foreground
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev459376.app855359.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrent || cache.hasItem(fromUri))) {
                    // Only the status changes; the saved flag and the path stay as they were.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Same counter and foreground handling as DOWNLOADED, except the pending
                        // check is made inside the condition.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev459376.app855359.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrent || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    final String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // We have an error message. Broadcast it.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This broadcast carries the key in FROM_URI, while broadcastErrorMessage
                        // puts it in FILE.
                        broadcastIntent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.mivorio.dev459376.app855359.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    // Same counter and foreground handling as CANCELLED.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads =0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /* Internal broadcast receivers, used to get saved message from cache saver. */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only replies for savingFile are handled. Each of the three outcomes clears it and
            // then loads any pendingFile.
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app855359.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    // A status change made while the save was running still counts as changed.
                    lastSaveTime = savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev459376.app855359.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared after the broadcast, so the next startSaving of this file is
                    // accepted.
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev459376.app855359.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    // lastSaveTime is left unchanged, so hasChanged stays true and the next
                    // saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev459376.app855359.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    // Same as CANCELLED, except that listeners get a generic ERROR broadcast.
                    broadcastError();
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /* Internal broadcast receivers, used to get loaded message from cache loader. */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED has two cases: a merge-and-delete load started by preload, and a normal load
            // of the current file. A LOADED for any other name is ignored.
            final String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev459376.app855359.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean merged = false;
                    // Was this file loaded to be merged into the current cache and deleted?
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev459376.app855359.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Proceeds only when the registry holds a map under the loaded name.
                        if ((filename.length() > 0) && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map == null) {
                                // No map registered for this file.
                            } else {
                                if (map != null) {
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = statusBroadcaster;
                                    if ((map != cache) && (cache != null)) {
                                        // Merge the active map into the loaded map, which becomes the active map.
                                        map.merge(cache);
                                    }
                                    // Example: with "b" current and "a" preloaded as map M, M
                                    // takes in the old active map, becomes active and is
                                    // registered as "b", and "a" is removed from the registry
                                    // below.
                                    cache = map;
                                    // Keeps the registry entry for currentFile pointing at the map
                                    // that is now active.
                                    registerCache(currentFile, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                // Clean up so we don't take up unnecessary space.
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // No-op
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }
                                // After a merge the file is flagged so that preload will not
                                // schedule it again.
                                markNotFound(AudioCacheService.this, filename);
                                // Unregister the merged map.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // A merge load that found no registered map changes nothing and sends no
                        // broadcast.
                        if (merged) {
                            // Mark the cache as changed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Normal load of the current file.
                        setCurrentFile(filename, true);
                        // setCurrentFile with merge brings the registered map's contents into the
                        // active map.
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Stamping the change means the loaded contents count as changed and are
                        // written at the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only here; merge loads never set loadingFile, because preload
                        // starts the loader directly.
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev459376.app855359.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILENAME");
                // Only the file recorded by loadFile is affected; merge loads are not recorded
                // there.
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev459376.app855359.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // File not found. If this was a merge load we set a "do not load" flag in shared preferences.
                filename = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev459376.app855359.extra.MERGE_AND_DELETE", false);
                // A missing merge file is flagged without a broadcast. A missing normal load
                // reports a generic error, but only if it matches loadingFile.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev459376.app855359.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev459376.app855359.extra.MERGE_AND_DELETE", false);
                // Merge loads that fail are ignored and not flagged, so a later preload can try
                // them again.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /* Internal broadcast receivers, used to get messages from cache updater. */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app855359.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Intent was cancelled, nothing to play.
                            }
                        }
                    }
                    // The DOWNLOADED broadcast is sent in both branches; only the pending branch
                    // also updates the counter and foreground state.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads =0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.mivorio.dev459376.app855359.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.KEY");
                // Only pending keys are handled; nothing is broadcast for an updater cancel.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads =0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev459376.app855359.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.KEY");
                // Same as CANCELLED: pending keys are removed and counted down without a
                // broadcast.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads =0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Broadcast that an item has been downloaded.
     * @param fromUri
     * @param toPath
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // Sent from the downloader and updater paths with the item key and its local path.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev459376.app855359.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by the map's delete callback and by deleteCachedFile after a successful delete.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev459376.app855359.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a successful merge.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app855359.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations; listeners can tell them apart only by the file
     * name.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app855359.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void loadFile(String filename)
    {
        // loadingFile is set before the loader starts, so a second request for the same name is
        // skipped until its reply clears it.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev459376.app855359.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A load started here takes the place of a deferred one for the same name.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    private void saveFile(String filename)
    {
        // Whatever name is given, the active map is the one registered and saved under it.
        startSaving(filename, cache);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The builder is created with the application context and the "audio_cache" channel. It is
        // ongoing and alerts only once, so frequent progress updates do not alert again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }
}
