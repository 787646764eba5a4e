/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a longer playlist from four string-array
 * resources, and SAVE writes the current playlist to an app-private file. Each result goes out as
 * a local broadcast. The loaded or expanded playlist is kept in a static field that EXPAND and
 * SAVE read, and both report an error while it is null. Status is held both in a volatile field
 * and in a private preferences file, so the static helpers can report state without a service
 * instance. CANCEL is caught in onStartCommand on the main thread, where it flags the running file
 * or expander and stops the service.
 */
package com.mivorio.dev459376.app855359;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads and optionally expands and saves playlists.
 * The results are sent as local broadcasts.
 */
public class Podcast34651_PlaylistManager extends IntentService {

    private static final String ACTION_BASE = "com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * These go through the local broadcaster, so only receivers in this app process get them;
     * NOT_LOADED and ERROR carry the status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    private static final String EXTRA_BASE = "com.mivorio.dev459376.app855359.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * Maximum age in milliseconds; 0 or less turns off the staleness check in loadPlaylist, and an
     * intent without this extra gets one day.
     */
    private static final String EXTRA_MAX_AGE_MS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Read only by EXPAND, which then saves to EXTRA_FILENAME when this is true.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file holding the last status as an enum name under PREF_STATUS, read
     * back by readStatus.
     */
    private static final String PREFERENCES_FILE_NAME = "com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getLoadedPlaylist; LOAD and EXPAND replace it, EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set true only by a CANCEL intent; the shown code never resets it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    public Podcast34651_PlaylistManager() {
        super("Podcast34651_PlaylistManager");
    }

    // Static intent factory.
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast34651_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness check, so a load started through this factory is
        // never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MS, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads, is neither cancelled nor FAILED, and is fresh
     * enough; every other path returns null. A cancelled or FAILED load that throws nothing leaves
     * the earlier status in place, which is LOADING when called from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Stored in the field before loading so a CANCEL arriving on the main thread can mark this
        // same object cancelled.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taking the time before the load means time spent reading the file does not add
                // to the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && (playlistFile.state != Playlist.PlaylistFile.State.FAILED)) {
                    // A playlist older than the maximum age (if one is given) is stale
                    long age = now - playlistFile.timestamp;
                    // Example: with the one-day default of 86,400,000 ms and a timestamp two hours
                    // old, age is 7,200,000 and the playlist is FRESH; a timestamp in the future
                    // gives a negative age and counts as STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = new Playlist(playlistFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation or broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when setStatus has stored nothing yet; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Package-visible, so other code can replace the playlist that EXPAND and SAVE work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist to an app-private file and broadcasts SAVED, returning early on success;
     * a null playlist, a null or empty filename, or any IOException falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The new PlaylistFile goes into the shared field, where onStartCommand can reach it
            // during the write.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                Playlist.PlaylistFile file = playlistFile;
                file.state = Playlist.PlaylistFile.State.RUNNING;
                DataOutputStream dout = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name in the app's private
                    // storage.
                    dout = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    file.write(dout);
                    file.state = Playlist.PlaylistFile.State.FINISHED;
                } catch (IOException e) {
                    // Marked FAILED before the rethrow so the object reflects the failure, while
                    // the outer catch handles the exception.
                    file.state = Playlist.PlaylistFile.State.FAILED;
                    throw e;
                } finally {
                    // Flush and close run on success and failure alike; an IOException thrown here
                    // also reaches the outer catch.
                    if (dout != null) {
                        dout.flush();
                        dout.close();
                    }
                }

                // Broadcast event indicating playlist saved
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps the success path away from the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        // Send error broadcast
        sendError(filename, null);
    }

    /**
     * Keeps two copies of the status: the field, read by sendError and the NOT_LOADED broadcast,
     * and the preferences entry, read by the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status first; filename and
     * playlist id are attached only when non-null.
     */
    private void sendError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These read the persisted status, so they work without a service instance and report the last
     * stored state even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since the load, expand and save paths all broadcast
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A PlaylistFile still pending or running is marked cancelled unless a save is in
        // progress.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if (playlistFile.state == Playlist.PlaylistFile.State.PENDING || playlistFile.state == Playlist.PlaylistFile.State.RUNNING) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        // Only an expander that hasn't finished gets cancelled.
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING || playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports it while the read
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the intent carries no max age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel takes precedence even when loadPlaylist returned a playlist, since
                    // onStartCommand may set these flags while the load runs.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist is stored before sendBroadcast is called, so
                            // getLoadedPlaylist already returns it by then.
                            setLoadedPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get only the filename and id and fetch the playlist itself
                            // through getLoadedPlaylist.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and a failed load that left
                        // LOADING in place; EXTRA_STATUS tells them apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the static loadedPlaylist, which a LOAD or setLoadedPlaylist
                // must have supplied.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expanded = null;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; with the save extra true, savePlaylist
                    // then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Put in the field before building so a CANCEL during the build
                                // can reach it through onStartCommand.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    final String[] filesArray = resources.getStringArray(filesResId);
                                    final String[] titlesArray = resources.getStringArray(titlesResId);
                                    final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                    playlistExpander.baseFolder = playlist.baseFolder;
                                    playlistExpander.audioFolder = playlist.audioFolder;
                                    playlistExpander.imageFolder = playlist.imageFolder;
                                    playlistExpander.videoFolder = playlist.videoFolder;

                                    // Yields the expanded playlist, or null, which is reported
                                    // below as ERROR_EXPANDING.
                                    expanded = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }

                    // A cancel during the build shows up on the expander and is reported with the
                    // id read before expanding.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (!cancelled) { // A cancel before expanding was reported above.
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the static playlist makes a later SAVE write the
                                // expanded version.
                                Podcast34651_PlaylistManager.setLoadedPlaylist(expanded);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcaster.sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding) {
                                // Overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING,
                                // and sends its own SAVED or error broadcast.
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlist.id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is stored at this moment, from the last successful LOAD
                // or EXPAND or from setLoadedPlaylist.
                final Playlist playlist = Podcast34651_PlaylistManager.getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent checks these flags after the load or build returns.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);

    }

}
