/*
 * Plays one track at a time through a MediaPlayer it recreates for every track. Commands arrive as
 * start intents or as direct calls from bound screens; a PLAY for a playlist it does not hold
 * fires the intent's load PendingIntent and waits in pendingPlay until the playlist manager's
 * static callbacks post the playlist to the main thread and reach this instance through
 * runningService. Every state change passes through setState, which mirrors the state into the
 * playlist, updates the track's status in the bound AudioCacheService and broadcasts it. The
 * service stops itself once stopped, unbound and with nothing pending.
 */
package com.mivorio.dev459376.app855359;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
 * Plays the items of a playlist with MediaPlayer: the downloaded file when the audio cache holds
 * it, the asset for an asset item, else the stream. Bound by the screens (ServiceBinder) and
 * started with the PLAY, PAUSE, STOP, PREV and NEXT actions; its state goes out as local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Playing,
        Preparing,
        Paused,
        Stopped
    }

    private static final String ACTION_BASE = "com.mivorio.dev459376.app855359.audio.action.";
    private static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    private static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    private static final String ACTION_STOP = ACTION_BASE + "STOP";
    private static final String ACTION_PREV = ACTION_BASE + "PREV";
    private static final String ACTION_NEXT = ACTION_BASE + "NEXT";

    private static final String EXTRA_BASE = "com.mivorio.dev459376.app855359.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_BASE + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_BASE + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = EXTRA_BASE + "SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_BASE + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_BASE + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_BASE + "STATE";
    private static final String EXTRA_CURRENT_ITEM = EXTRA_BASE + "CURRENT_ITEM";
    private static final String EXTRA_FILE = EXTRA_BASE + "FILE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_BASE + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";

    private static final String BROADCAST_BASE = "com.mivorio.dev459376.app855359.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_BASE + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_BASE + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_BASE + "TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * The running instance, so the playlist manager's static callbacks can reach it. Set in
     * onCreate and cleared in onDestroy.
     */
    private static volatile AudioService runningService;

    /**
     * The kind of player that sent the last intent; it goes out with every STATE_CHANGED.
     */
    int playerType;

    /**
     * The track loaded in the player, -1 when none.
     */
    int currentTrackIndex = -1;

    /**
     * The playlist in use; play, PREV and NEXT move its current index and setState copies the
     * player state into it.
     */
    private Playlist playlist;
    /**
     * Recreated for every track by loadTrack and released by releasePlayer; callbacks from a
     * player that is no longer this one are ignored.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * True from onPrepared until the next release; position, duration and immediate seeks need it.
     */
    private boolean prepared;
    /**
     * This flag and playingCached are set by setSource for the loaded track and cleared by
     * releasePlayer.
     */
    private boolean streaming;
    private boolean playingCached;
    private boolean cacheEnabled = true;

    /**
     * A play is wanted: onPrepared starts the player only while this is set, so a pause that
     * arrives while preparing leaves the track paused.
     */
    private boolean playRequested;
    /**
     * Position in milliseconds applied once preparing finishes; 0 starts from the beginning
     * without a seek.
     */
    private int seekOnPrepared;
    /**
     * Shown as now-playing text while pendingPlay waits.
     */
    private String pendingTitle;

    /**
     * A PLAY for a playlist this service does not hold. It waits here until onPlaylistLoaded or
     * onPlaylistExpanded hands over the playlist with its id.
     */
    private Intent pendingPlay;

    /**
     * Raised on bind and rebind, lowered on unbind but never below 0; stopIfIdle stops only at 0.
     */
    private int boundClients;
    private LocalBroadcastManager broadcaster;

    private AudioCacheService audioCacheService;
    /**
     * Set once bindService is called, so the cache is bound at most once and unbound in onDestroy
     * only when bound here.
     */
    private boolean cacheBindRequested;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The connection arrives some time after bindService, so audioCacheService is null
            // until then and every use checks it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        runningService = this;
        // Binding starts here because cacheEnabled is true by default.
        bindCache();
    }

    @Override
    public void onDestroy() {
        // Releasing the player first stops playback before the cache is unbound.
        releasePlayer();
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Cleared only if it still points here, so an older instance being destroyed cannot clear
        // a newer one.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        boundClients++;
        // The player type can come with the bind intent as well as with a start intent.
        readPlayerType(intent);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        boundClients++;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boundClients = Math.max(0, boundClients - 1);
        stopIfIdle();
        // Returning true asks for onRebind on later binds, so those binds are counted too.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            readPlayerType(intent);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                // changeTrack acts only when the playlist reports that its current index moved.
                if (playlist != null && playlist.previous()) {
                    changeTrack();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    changeTrack();
                }
            }
        }
        // The system does not recreate the service with a null intent after killing the process;
        // the null check above still guards the call.
        return START_NOT_STICKY;
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // An intent without the extra keeps the type of the previous one.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
    }

    /**
     * The action strings are private, so other classes build start intents from these getters.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by the playlist manager (on its worker thread) once it has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the playlist manager (on its worker thread) once it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * May be called on any thread: the work is posted to the main looper so the playlist reaches
     * the service on the main thread, and the running instance is looked up only when the post
     * runs, since it may be gone by then. A null playlist is dropped.
     */
    private static void handOver(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null) {
                    service.playPending(loaded);
                }
            }
        });
    }

    private void playPending(Playlist loaded) {
        // Only the playlist whose id the waiting PLAY named is taken; any other load is ignored
        // and the request keeps waiting.
        if (pendingPlay != null && ObjectUtils.areEqual(loaded.id, pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            // The playlist is set before play runs again, so play's id check passes this time.
            setPlaylist(loaded);
            play(intent);
        }
    }

    void setPlaylist(Playlist playlist) {
        // Setting the same object again changes nothing.
        if (this.playlist == playlist) {
            return;
        }
        // Another playlist (not a copy of this one) leaves the loaded track behind.
        if (this.playlist != null && !this.playlist.matches(playlist)) {
            if (state != PlayerState.Stopped) {
                releasePlayer();
                setState(PlayerState.Stopped);
            }
            currentTrackIndex = -1;
            currentItem = null;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // From here on the playlist's playerState mirrors the service's state.
            playlist.playerState = state;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The item loaded in the player; an empty item when there is none.
     */
    AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    PlayerState getPlayerState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    boolean isActive() {
        return state != PlayerState.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    /**
     * True while the loaded track comes over the network.
     */
    boolean isStreaming() {
        return streaming;
    }

    /**
     * True while the loaded track is the audio cache's downloaded file.
     */
    boolean isPlayingCached() {
        return playingCached;
    }

    /**
     * The title of the track waiting for its playlist, else of the loaded track (its uri when it
     * has no title), else "no track".
     */
    String getNowPlayingText() {
        // A pending play without a title falls through to the loaded track.
        if (pendingPlay != null && pendingTitle != null) {
            return pendingTitle;
        }
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        if (currentItem != null && currentItem.uri != null && currentItem.uri.length() > 0) {
            return currentItem.uri;
        }
        return getString(R.string.no_track);
    }

    /**
     * In milliseconds; -1 when no track is prepared.
     */
    int getCurrentPosition() {
        return (prepared && player != null) ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 when no track is prepared.
     */
    int getDuration() {
        return (prepared && player != null) ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (prepared && player != null) {
            player.seekTo(position);
            broadcastPosition(position);
        } else if (state == PlayerState.Preparing) {
            seekOnPrepared = position;
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * With the cache enabled, a track the audio cache holds plays from its downloaded file and the
     * position is saved to the cache on pause and at the end of the track.
     */
    void setCacheEnabled(boolean enabled) {
        // Disabling leaves the cache bound; it is just no longer consulted.
        cacheEnabled = enabled;
        if (enabled) {
            bindCache();
        }
    }

    /**
     * Decides whether the next onPrepared starts playback or ends in Paused.
     */
    void setPlayRequested(boolean requested) {
        playRequested = requested;
    }

    /**
     * Binds the cache service once the cache is enabled.
     */
    private void bindCache() {
        if (cacheEnabled && !cacheBindRequested) {
            cacheBindRequested = true;
            // An explicit intent with the cache's start action, bound with BIND_AUTO_CREATE so the
            // cache service is created if needed.
            Intent cacheIntent = new Intent("com.mivorio.dev459376.app855359.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Any playlist id other than the held one, or any id while none is held, needs a load
        // first.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not our playlist: have it loaded and play once it arrives.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlay = intent;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                try {
                    // send() has the playlist loaded; it comes back through onPlaylistLoaded or
                    // onPlaylistExpanded, whose playPending replays this intent.
                    loadIntent.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the wait and falls through to the error.
                    pendingPlay = null;
                }
            }
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }

        // No id and no playlist held: nothing to play.
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            stopIfIdle();
            return;
        }

        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Example: with no index given and a current index of -1, track 0 is played.
        if (index < 0) {
            // No track named: the playlist's current one, else the first.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        AudioItem item = playlist.getItem(index);
        // A null item from getItem ends in an error before the current index or playRequested
        // change.
        if (item == null) {
            broadcastError(getString(R.string.audio_error_no_track));
            stopIfIdle();
            return;
        }
        playlist.setCurrentIndex(index);
        // Set before the branches below so onPrepared starts playback for both a resumed and a new
        // track.
        playRequested = true;

        // Same index, same uri and a player still loaded: the track is resumed, not reloaded.
        if (index == currentTrackIndex && item.isSameItem(currentItem) && state != PlayerState.Stopped) {
            // The loaded track: resume it (from the given position) or keep it going.
            if (state == PlayerState.Preparing) {
                // While preparing only the seek target changes; playRequested, set above, makes
                // onPrepared start playback.
                if (seekTo >= 0) {
                    seekOnPrepared = seekTo;
                }
            } else if (state == PlayerState.Paused) {
                if (seekTo >= 0) {
                    player.seekTo(seekTo);
                }
                player.start();
                setState(PlayerState.Playing);
            }
            // A track already playing keeps going and any seek is ignored.
            return;
        }

        // Without a position the track resumes from the one saved in the cache.
        loadTrack(index, (seekTo >= 0) ? seekTo : savedProgress(item));
    }

    /**
     * After PREV or NEXT moved the playlist: play the new current track when playing, else only
     * show it.
     */
    private void changeTrack() {
        // Paused counts as not playing: the player is released and the new track only announced,
        // not loaded.
        int index = playlist.getCurrentIndex();
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            playRequested = true;
            loadTrack(index, savedProgress(playlist.getItem(index)));
        } else {
            releasePlayer();
            // setState(Stopped) runs while currentItem is still the old track, so the old track's
            // cache status is the one set to stopped; it also resets currentTrackIndex to -1, so a
            // later PLAY of the shown track loads it.
            setState(PlayerState.Stopped);
            currentItem = playlist.getItem(index);
            broadcastTrackChanged(index);
        }
    }

    private int savedProgress(AudioItem item) {
        if (cacheEnabled && audioCacheService != null && item != null) {
            // A negative saved position becomes 0.
            return Math.max(audioCacheService.getProgress(item.uri), 0);
        }
        return 0;
    }

    private void loadTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // releasePlayer leaves state and currentItem as they were, so the check below still sees
        // the old track, which is why currentItem is replaced only afterwards.
        releasePlayer();
        if (state != PlayerState.Stopped && !item.isSameItem(currentItem)) {
            // The track left behind shows as stopped.
            updateCacheStatus(PlayerState.Stopped);
        }

        // setState(Stopped) resets currentTrackIndex to -1, so loading after a stop announces the
        // track again even at the same index.
        boolean trackChanged = index != currentTrackIndex;
        currentTrackIndex = index;
        currentItem = item;
        seekOnPrepared = seekTo;
        if (trackChanged) {
            broadcastTrackChanged(index);
        }
        broadcastNowPlayingText();

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setSource(player, item);
            // State is Preparing before prepareAsync returns, so play, pause and seekTo arriving
            // meanwhile take their preparing branches.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened ends like a playback error: player released, state
            // Stopped, error broadcast.
            fail(getString(R.string.audio_error_unable_to_play, describe(item)));
        }
    }

    private void setSource(MediaPlayer mp, AudioItem item) throws IOException {
        // Cleared first so a failing setSource leaves neither flag set.
        streaming = false;
        playingCached = false;
        if (item.isAsset()) {
            String fileName = item.uri;
            String folder = playlist.folder;
            if (folder != null && !"".equals(folder)) {
                // Example: folder show and uri ep1.mp3 open show/ep1.mp3 from the assets.
                fileName = folder + '/' + fileName;
            }
            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
            try {
                mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else if (cacheEnabled && audioCacheService != null && audioCacheService.isCached(item.uri)) {
            mp.setDataSource(audioCacheService.getFilePath(item.uri));
            playingCached = true;
        } else if (item.isResource()) {
            mp.setDataSource(this, Uri.parse(item.uri));
        } else {
            mp.setDataSource(item.uri);
            // A uri that is not http(s), such as a file path, plays from disk and leaves streaming
            // false.
            streaming = item.isRemote();
        }
    }

    private static String describe(AudioItem item) {
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player already replaced or released is ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // Position 0 needs no seek.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
            broadcastPosition(seekOnPrepared);
        }
        seekOnPrepared = 0;
        // playRequested false, left by a pause during preparing, ends with the track prepared and
        // Paused.
        if (playRequested) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The finished track's saved position goes back to 0, so playing it again starts from the
        // beginning.
        saveProgress(0);
        // Whether and where to move on is decided by the playlist; false ends playback and may
        // stop the service.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playRequested = true;
            int index = playlist.getCurrentIndex();
            if (index == currentTrackIndex) {
                // Repeating this track: start it over.
                mp.seekTo(0);
                mp.start();
                setState(PlayerState.Playing);
            } else {
                loadTrack(index, 0);
            }
        } else {
            releasePlayer();
            setState(PlayerState.Stopped);
            stopIfIdle();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well; errors of an old player are ignored.
        if (mp == player) {
            fail(getString(R.string.audio_error_playback_failed, describe(getCurrentItem()), what, extra));
        }
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(message);
        stopIfIdle();
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            // The position is read after pausing and saved to the cache, so with the cache enabled
            // a later play of this track resumes there.
            player.pause();
            int position = player.getCurrentPosition();
            saveProgress(position);
            setState(PlayerState.Paused);
            broadcastPosition(position);
        } else if (state == PlayerState.Preparing) {
            // During preparing only the wish to play is withdrawn, and onPrepared then ends in
            // Paused; in other states a pause does nothing.
            playRequested = false;
        }
    }

    private void stop() {
        playRequested = false;
        // Dropping pendingPlay means a playlist that arrives later starts nothing.
        pendingPlay = null;
        if (state != PlayerState.Stopped) {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
        stopIfIdle();
    }

    /**
     * Leaves state and currentItem alone; callers set the state themselves afterwards.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        playingCached = false;
    }

    private void saveProgress(int position) {
        if (cacheEnabled && audioCacheService != null && currentItem != null) {
            audioCacheService.setProgress(currentItem.uri, position);
        }
    }

    /**
     * The screens show the cache status of the track: a downloaded file stays DOWNLOADED while it
     * plays, a stream shows STREAMING, anything else PLAYING; PAUSED and STOPPED follow the player.
     */
    private void updateCacheStatus(PlayerState newState) {
        if (!cacheEnabled || audioCacheService == null || currentItem == null || currentItem.uri == null
                || currentItem.uri.length() == 0) {
            return;
        }
        String uri = currentItem.uri;
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            // A download in flight keeps its status.
            return;
        }
        boolean cached = audioCacheService.isCached(uri);
        // Example: a cached track playing shows DOWNLOADED, an uncached remote one STREAMING, an
        // uncached local file or asset PLAYING; Preparing changes nothing.
        if (newState == PlayerState.Playing) {
            audioCacheService.setStatus(uri, cached ? CacheItem.CacheState.DOWNLOADED
                    : (streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
        } else if (newState == PlayerState.Paused) {
            audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
        } else if (newState == PlayerState.Stopped) {
            audioCacheService.setStatus(uri, cached ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.STOPPED);
        }
    }

    private void stopIfIdle() {
        // pendingPlay keeps the service running while a playlist load is awaited.
        if (state == PlayerState.Stopped && boundClients == 0 && pendingPlay == null) {
            stopSelf();
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The cache status is updated before the broadcast, so receivers that look it up see the
        // new state.
        updateCacheStatus(newState);
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // getCurrentItem gives an empty item rather than null.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcaster.sendBroadcast(intent);
        if (newState == PlayerState.Stopped) {
            // A stopped player holds no track; the item stays for the now playing text.
            currentTrackIndex = -1;
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which track the position belongs to by its uri.
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TITLE, getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }
}
