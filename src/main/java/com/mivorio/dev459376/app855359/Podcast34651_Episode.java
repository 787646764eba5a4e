/*
 * Shows one podcast episode from a playlist and drives its playback and offline caching through
 * two bound services, an audio player and an audio cache. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the cache, unbinds, unregisters and
 * drops some view references. The two connection callbacks reconcile this screen's playlist with
 * the one the audio service holds. The receivers turn broadcasts about player state, position,
 * downloads and cache status into status text, seek bar progress, play/pause buttons and menu
 * visibility. The shared fields playlist and trackIndex pick the shown episode, and most actions
 * first compare them with the service's playlist and current track.
 */
package com.mivorio.dev459376.app855359;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev459376.app855359.CacheItem.CacheState;

import java.util.Date;

/**
 * Service references are null until the matching connection callback fires and again after onStop,
 * so the members that use audioService or audioCacheService guard against null or call a check
 * such as isPlaylistActive first.
 */
public class Podcast34651_Episode extends MivorioActivity {

    /**
     * Gates the download entries in the context and options menus. Nothing in this class assigns
     * it, so it stays true and those entries depend on the cache state checks alone.
     */
    private static boolean canDownload = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Position of the Podcast34651 class name within R.array.activity_000_classes. onCreate looks
     * it up once, and it stays -1 when the name is not in that array.
     */
    int parentIndex = -1;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist. It is -1 until showTrack accepts an index and is
     * saved under the "Track" key across recreation. It can differ from the service's current
     * track, which is why many checks compare it with audioService.currentTrackIndex.
     */
    private int trackIndex = -1;
    private TextView statusIndicator;
    private TextView statusText;
    private TextView timeTotal;
    private SeekBar seekBar;
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it, so the
     * time label alternates between shown and hidden.
     */
    private boolean blinkVisible;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Set true here and not changed in this class, so onCreateOptionsMenu promotes the share item
     * to the action bar instead of removing it.
     */
    private boolean showShare = true;
    /**
     * Overwritten in onStart from PodcastPreferences. The play button and the Play context entry
     * pass it to playEpisode, where STREAM streams an uncached remote episode and other modes
     * download it first.
     */
    private StreamMode playerMode = StreamMode.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind twice while the first bind is pending. onStop clears it together with
     * audioServiceBound.
     */
    private boolean audioBindRequested;
    private boolean audioServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Same pairing as the audio flags: requested blocks a repeated bind while pending, and bound
     * becomes true in cacheConnection. onStop resets both.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    /**
     * Final and created with the activity, so the delayed status restore after a cache deletion
     * has a handler to post to.
     */
    private final Handler handler = new Handler();
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * Default text and icon tint. onCreate replaces it through applyTint(0xffffffff), which looks
     * the tint up in the toolbar theme when one is defined.
     */
    private int tintColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Used by the play button and, while not playing, by the controls container; it plays in the
     * mode taken from preferences.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playerMode);
        }
    }

    /**
     * Used by the pause button and, while playing, by the controls container.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * One instance of each listener exists; updatePlayPauseButtons swaps them onto controlsView,
     * so a tap on the container toggles playback.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Two connection orders are handled. Either playlist is already set from the playlist manager
     * and is pushed to or merged with the service's, or the service connects first and this screen
     * adopts the service's playlist when it was set by this activity class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. If it yields null, the bound flag
            // stays false and nothing else changes.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // Runs now that the service is known, so a track already playing shows its live
            // position, duration and pause button.
            refreshSeekBar();

            if (playlist != null) {
                // We got bound to the audio service after the playlist and selected track was already set

                // Do we have a playlist loaded in the AudioService?
                Playlist servicePlaylist = audioService.getPlaylist();

                // Cases: the service's playlist matches ours, so its instance is adopted and its
                // current index and progress are used; it differs and is idle, so ours replaces
                // it; it differs and is preparing, playing or paused, so the service keeps it and
                // this screen only shows its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // We have a playlist loaded by the service
                    if (playlist.matches(servicePlaylist)) {
                        // And it's the same playlist we are about to load - use the AudioService instance as it
                        // has the idea about which track is being played and it's progress.
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playerState != AudioService.PlayerState.Preparing
                            && servicePlaylist.playerState != AudioService.PlayerState.Playing
                            && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                        // It's a different playlist, and the service isn't playing/pausing/preparing - replace it
                        audioService.setPlaylist(playlist);
                        // Tags the service's playlist with player type 2; AudioServiceReceiver and
                        // the branch below test for that value before treating the service's
                        // playback as this screen's.
                        audioService.playerType = 2;
                    }
                } else {
                    // Service doesn't have any active playlist - set the playlist and track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current-track and cache items depend on the service's playlist, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // If the service is paused on this track, start blinking the current time.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused) {

                    // Index equality alone is not enough; the blink starts only when the
                    // playlist's current item is the same item the service reports.
                    AudioItem serviceAudioItem = playlist.getCurrentItem();
                    if (serviceAudioItem != null && serviceAudioItem.isSameItem(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // We got bound to the audio service first - take over the service's playlist if it belongs to us.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() > 0
                        && audioService.playerType == 2) {

                    // The service's playlist is adopted only when it was set by this activity
                    // class: either its activityClassName equals this class name or this class
                    // name contains its activityId. The service's current track is then drawn.
                    String activityClassName = getClass().getName();
                    if (activityClassName.equals(servicePlaylist.activityClassName)
                            || activityClassName.contains(servicePlaylist.activityId)) {
                        // It's a playlist relevant to us - use it
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Android calls this when the connection is lost unexpectedly; normal unbinding happens in
        // onStop, which clears the same fields.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service connects, it selects the cache files for this screen and refreshes
     * the shown episode's status, saved progress and cache menu entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // setCurrent and preload take the shared cache file and this podcast's file;
                // onStart repeats both calls when the service is already bound, since another
                // playlist may have changed them.
                audioCacheService.setCurrent("audio_cache.dat");
                audioCacheService.preload("Podcast34651_cache.dat");

                // Make sure we recalculate which menu options should be visible
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheState(item.uri);

                        // Don't restore the saved progress if the service is on this track
                        boolean isActiveTrack = audioService != null
                                && playlist.matches(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;

                        if (!isActiveTrack) {
                            // Restore progress for the current audio item
                            restoreProgress(item.uri);
                        }
                    }
                    // Runs even when trackIndex has no item, so the menu reflects the newly bound
                    // service.
                    updateCacheMenu();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Blinks the current-time label while paused. startBlink posts the task through the timer's
     * handler and marks it running; stopBlink removes the task and makes the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The views are released in onStop
            if (statusIndicator == null)
                return;

            statusIndicator.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Polls the service once a second while this playlist is playing and moves the seek bar and
     * time label. It reschedules itself only while playing, so a pause ends the loop and
     * refreshSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stop once the views are released or nothing is playing or paused
            if (seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused()))
                return;

            // ensure we're controlling playback for this Activity and are on the right track
            boolean isActiveTrack = isPlaylistActive() && audioService.currentTrackIndex == trackIndex;

            // The seek bar is only moved for this screen's track; if the service plays another
            // track of the playlist, the loop keeps running but leaves the bar alone.
            if (isActiveTrack) {
                int position = audioService.getCurrentPosition();

                // A position of 0 or less is shown as "0:00" with the bar at the start.
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                // Posted on the seek bar view; after onStop sets seekBar to null, the next run
                // returns at the first check and the loop ends.
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Handles audio service broadcasts. STATE_CHANGED updates the controls only when the player
     * type is 2, the playlist's current index equals trackIndex and the broadcast's item is the
     * playlist's current item; otherwise the progress, buttons and blink are reset.
     * NOW_PLAYING_TEXT_CHANGED is registered but matches no branch here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app855359.broadcast.STATE_CHANGED".equals(action)) {
                String sPlayerState = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev459376.app855359.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev459376.app855359.extra.CURRENT_ITEM");

                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameItem(playlist.getCurrentItem())) {

                    // The STATE extra must name a PlayerState constant; Enum.valueOf throws on a
                    // null or unknown name.
                    AudioService.PlayerState ourPlayerState = AudioService.PlayerState.valueOf(sPlayerState);
                    updatePlayPauseButtons(ourPlayerState == AudioService.PlayerState.Playing);

                    if (ourPlayerState == AudioService.PlayerState.Playing) {
                        refreshSeekBar();
                        stopBlink();
                        // resolveCacheState prefers the cache service's recorded status and falls
                        // back to PLAYING only when that is NONE, so a DOWNLOADED or STREAMING
                        // label stays visible while playing.
                        showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (ourPlayerState == AudioService.PlayerState.Paused) {
                        startBlink();
                        showCacheState(CacheItem.CacheState.PAUSED);
                    } else if (ourPlayerState == AudioService.PlayerState.Stopped) {
                        // Since the player type matches and current item is the same, assume that the player has been stopped
                        resetProgress();
                        stopBlink();
                        showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (ourPlayerState == AudioService.PlayerState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null
                                    || !audioCacheService.isCached(item.uri)) {
                                    // "Buffering" appears only for a remote item that the cache
                                    // service does not have, or when the cache service is not
                                    // bound.
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        // Preparing and any other state return here, so the goto-current-track
                        // update below runs for Playing alone.
                        return;
                    } else {
                        return;
                    }

                    // Playback moving to a new current index can change whether "go to current
                    // track" should be offered.
                    if (ourPlayerState == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // There is a different player in charge or player has stopped. Reset our UI.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev459376.app855359.broadcast.POSITION_CHANGED".equals(action)) {
                String sFile = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILE");

                // Positions for other files are ignored; isPlayingFile only compares the URI with
                // the shown episode.
                if (!isPlayingFile(sFile))
                    return;

                int position = intent.getIntExtra("com.mivorio.dev459376.app855359.extra.SEEK_POSITION", 0);

                // getSeekBar finds the view again if onStop cleared the field, so the field read
                // on the next line is the same view.
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatMillis(position));
                }

                if (audioCacheService != null) {
                    // Persisting every position update lets restoreProgress and refreshSeekBar
                    // show where playback stopped after the service moves on.
                    audioCacheService.setProgress(sFile, position);
                }
            } else if ("com.mivorio.dev459376.app855359.broadcast.TRACK_CHANGED".equals(action)) {
                // With the -1 default, a broadcast without an index differs from a set trackIndex
                // and is passed to showTrack, which does nothing when the playlist has no item for
                // it.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev459376.app855359.extra.TRACK_INDEX", -1);

                // Only an actual change redraws the track.
                if (newTrackIndex != trackIndex) {
                    // Redraws the screen for the service's new track, so this screen follows the
                    // service through the playlist.
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev459376.app855359.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles file downloader broadcasts. Each branch acts only when FROM_URI is non-empty and
     * equals the shown episode's URI, so downloads of other episodes leave this screen alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app855359.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long bytes = intent.getLongExtra("com.mivorio.dev459376.app855359.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev459376.app855359.extra.TOTAL_BYTES", 0);

                    // A positive total means the length is known: the text shows "x of y" and the
                    // bar is updated. With a total of 0 only the byte count is shown and the bar
                    // keeps its last state.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormat.formatBytes(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts pass through TimeFormat.toProgressValue before reaching
                        // the ProgressBar, whose progress and max are ints.
                        int progress = TimeFormat.toProgressValue(bytes);
                        int max = TimeFormat.toProgressValue(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);

                            // Hide the bar once the download is complete
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormat.formatBytes(context, bytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateCacheMenu();
                }
            } else if ("com.mivorio.dev459376.app855359.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheState(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();
                    updateCacheMenu();
                }
            } else if ("com.mivorio.dev459376.app855359.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                    String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty message from the downloader is shown in the status line;
                        // otherwise the generic ERROR label is used.
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateCacheMenu();
                }
            }
        }
    }

    /**
     * Handles audio cache broadcasts. LOADED is matched by cache file name, STATUS_CHANGE by the
     * FILE extra, and every other branch by FROM_URI against the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app855359.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILENAME");
                // Only the two files selected in cacheConnection and onStart refresh the menu;
                // loads of other cache files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast34651_cache.dat"))) {
                    updateCacheMenu();
                }
            } else if ("com.mivorio.dev459376.app855359.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateCacheMenu();
                }
            } else if ("com.mivorio.dev459376.app855359.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev459376.app855359.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                    // Once the file is in the cache, the progress bar is hidden and the menu moves
                    // from download to delete.
                    hideDownloadProgress();
                    updateCacheMenu();
                    showCacheState(CacheItem.CacheState.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        // -1 stands for "the service is not on this track", so the status is then
                        // set without a position.
                        int position = -1;

                        // Save the current playback position along with the new state
                        if (isCurrentTrackActive())
                            position = audioService.getCurrentPosition();

                        // Example: if this track is playing at 65000 ms when the download
                        // finishes, 65000 is saved with DOWNLOADED; if the service is elsewhere,
                        // only the DOWNLOADED status is written.
                        if (position != -1)
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev459376.app855359.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                    // Receiving this message implies the file was previously cached
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheState(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        showCacheState(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }

                                updateCacheMenu();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, independent of the delayed status restore.
                    Toast.makeText(Podcast34651_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev459376.app855359.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                    showCacheState(CacheItem.CacheState.CANCELLED);

                    updateCacheMenu();
                }
            } else if ("com.mivorio.dev459376.app855359.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                    String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty message is shown in the status line; otherwise the generic
                        // ERROR label is used.
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }

                    updateCacheMenu();
                }
            } else if ("com.mivorio.dev459376.app855359.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Uses the FILE extra rather than FROM_URI. The STATUS extra must name a
                // CacheState constant, since Enum.valueOf throws on an unknown name.
                String sFile = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILE");

                if (sFile != null && sFile.length() > 0 && sFile.equals(getCurrentFile())) {
                    String sStatus = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.STATUS");
                    if (sStatus != null) {
                        showCacheState(CacheItem.CacheState.valueOf(sStatus));
                        updateCacheMenu();
                    }
                }
            }
        }
    }

    /**
     * Finds the progress view on first use and hides it if the layout has one.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the service with the command intent, so it keeps running after this screen unbinds,
     * and binds if not bound. When already bound the seek bar is refreshed at once; otherwise
     * audioConnection refreshes it on connect.
     */
    private void startAudioService(Intent audioIntent) {
        startService(audioIntent);

        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Example: with the cache reporting DOWNLOADED, the call returns DOWNLOADED whatever fileState
     * is; with NONE, or with the cache service unbound, it returns fileState.
     */
    private CacheState resolveCacheState(String sFile, CacheItem.CacheState fileState) {
        CacheState cacheState = CacheState.NONE;

        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(sFile);
        }

        if (cacheState == CacheState.NONE) {
            cacheState = fileState;
        }

        return cacheState;
    }

    /**
     * Runs on each start, so binding and receiver registration are guarded by flags and null
     * checks, and onStop undoes them. On the first start the track comes from the TRACK_INDEX
     * extra; later starts redraw the kept trackIndex.
     */
    protected void onStart() {
        super.onStart();

        // The playlist manager's loaded playlist is taken only while this screen has none.
        if (playlist == null) playlist = Podcast34651_PlaylistManager.getLoadedPlaylist();

        if (playlist != null) {
            int index;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound, not started, here; it is started later by startAudioService
        // when playback begins. The PLAYER_TYPE extra carries the same value 2 this screen tags
        // playlists with.
        if (!(audioServiceBound || audioBindRequested)) {
            // Bind to the audio service, creating it if needed
            audioBindRequested = true;
            final Intent audioIntent = new Intent("com.mivorio.dev459376.app855359.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev459376.app855359.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!(cacheServiceBound || cacheBindRequested)) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev459376.app855359.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is both started and bound so it keeps running after onStop
            // unbinds. The two flags are distinct bits, so adding them gives the same value as
            // combining them with |.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE + BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // Make sure the AudioCacheService loads up it's cache file as we might be showing a different playlist
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Podcast34651_cache.dat");
        }

        // Receivers are registered through LocalBroadcastManager, so they receive broadcasts sent
        // within this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app855359.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev459376.app855359.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev459376.app855359.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev459376.app855359.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev459376.app855359.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app855359.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app855359.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev459376.app855359.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app855359.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app855359.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // With the audio service not yet bound this only finds the seek bar; audioConnection calls
        // it again on connect.
        refreshSeekBar();
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers also require a
     * non-empty incoming URI, so "" never matches a broadcast.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    protected void onStop() {
        super.onStop();

        // Runs before the fields are cleared below, while audioCacheService still points at the
        // bound service or is null if it never connected.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;

            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;

            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These two are looked up again on demand; the other view fields keep their references
        // across a stop.
        statusText = null;
        seekBar = null;
    }

    /**
     * Inflates the playback controls into a ViewStub, wires the buttons and context menus, finds
     * the parent index, restores the saved track index, loads an ad and applies the theme tint.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34651_activity_title);

        // The stub is replaced by episode_controls. With NO_ID the inflated view keeps the id from
        // that layout instead of taking a new one, and a failed inflation hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null){
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            // Long-pressing the play button, the pause button or the controls container opens the
            // audio context menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // Find the parent index, if it exists.
        if (parentIndex == -1) {
            String parentClass = Podcast34651.class.getName();
            int[] arraysIds = new int[]{R.array.activity_000_classes};
            // Loop through each array of parent classes to find ours
            for (int i = 0; i <= 0; i++) {
                String[] parents = getResources().getStringArray(arraysIds[i]);
                String prefix = getPackageName() + ".";
                for (int j = 0, count = parents.length; j < count; j++) {
                    if (parentClass.equals(prefix + parents[j])) {
                        // parentIndex stays -1 when the parent class is not listed.
                        parentIndex = j;
                        // Found our parent class - break all the loops
                        i = 1;
                        break;
                    }
                }
            }
        }

        if (savedInstanceState != null) {
            // The restored index is kept in trackIndex, which onStart redraws when the playlist is
            // available.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast34651_PlaylistManager.getLoadedPlaylist();

                showTrack(index);
            }
        }

        // The ad is loaded here and again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in the foreground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xffffffff asks applyTint to resolve the tint from the toolbar theme.
        applyTint(0xffffffff);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Given 0xffffffff, the tint is looked up from the toolbar theme's backing theme; if the
     * attribute is missing, tintColor keeps its previous value. Any other value is used directly.
     * The result colors the play and pause icons with SRC_IN and the five time, status, track and
     * date text views.
     */
    private void applyTint(int tint) {
        if (tint == 0xffffffff) {
            int toolbarBackgroundSchemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarBackgroundSchemeId != 0) {
                // Now get the background color for the toolbar theme
                int backingThemeId = ThemeUtils.getBackingThemeId(this, toolbarBackgroundSchemeId);
                tint = ThemeUtils.getTintColor(backingThemeId);
                tintColor = tint;
            }
        } else {
            tintColor = tint;
        }

        {
            ImageView button = findViewById(R.id.play);
            if (button != null) {
                button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }

            button = findViewById(R.id.pause);
            if (button != null) {
                button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }

            TextView textView = findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(tintColor);
            }

            textView = findViewById(R.id.status_text);
            if (textView != null) {
                textView.setTextColor(tintColor);
            }

            textView = findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(tintColor);
            }

            textView = findViewById(R.id.track_text);
            if (textView != null) {
                textView.setTextColor(tintColor);
            }

            textView = findViewById(R.id.date_text);
            if (textView != null) {
                textView.setTextColor(tintColor);
            }
        }

    }

    /**
     * A background of 0xffffffff is skipped; otherwise the controls and the episode header take
     * the toolbar color. The tint is applied either way, and 0xffffffff again means a theme
     * lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tint) {
        if (backgroundColor != 0xffffffff) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }

            linearLayout = findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTint(tint);
    }

    /**
     * Called when this screen is reused for a new intent. The intent is stored so later getIntent
     * calls return it, the loaded playlist replaces the current one if there is one, and the new
     * track is drawn.
     */
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist loadedPlaylist = Podcast34651_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }

            // This local shadows the field; showTrack updates the field when the index has an
            // item.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34651_activity_title);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, so a recreated screen shows the same episode.
        outState.putInt("Track", trackIndex);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Returns the seek bar's progress in milliseconds, since its max is set from the service
     * duration or from item.duration times 1000, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns without action if selectTrack rejects trackIndex. Remote, non-live items play the
     * cached copy if present, stream in STREAM mode, or download and then play through a
     * PendingIntent; other items play directly. Each play route passes the seek bar position as
     * SEEK_TO and records it as the item's progress.
     */
    private void playEpisode(StreamMode mode) {
        if (playlist != null && playlist.selectTrack(trackIndex)) {
            if (audioService != null) {
                // Handing over the playlist before the PLAY command lets the command's TRACK_INDEX
                // refer to this playlist; the type tag 2 lets the receiver recognize the resulting
                // broadcasts.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayRequested(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Assets, local files, resources and live streams play directly. Remote, non-live items go through the
                // cache: play the cached copy, stream, or download first.
                if (item.isRemote() && !item.type.isLiveStream()) {
                    if (!item.type.isLiveStream() && item.isRemote()) {
                        // Every remote route needs the cache service, so an unbound cache stops
                        // here with a toast.
                        if (audioCacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Cached copy: the label shows STREAMING only when the service is already
                        // streaming this same file, otherwise PLAYING.
                        if (audioCacheService.isCached(item.uri)) {
                            // Play the cached file
                            Intent playIntent = new Intent("com.mivorio.dev459376.app855359.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev459376.app855359.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev459376.app855359.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev459376.app855359.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);
                            showCacheState(audioService != null && isPlayingFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                            startAudioService(playIntent);
                            return;
                        }

                        // Stream mode: the label shows PLAYING when the service already plays this
                        // file from the cache, otherwise STREAMING.
                        if (mode == StreamMode.STREAM) {
                            Intent playIntent = new Intent("com.mivorio.dev459376.app855359.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev459376.app855359.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev459376.app855359.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev459376.app855359.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);
                            showCacheState(audioService != null && isPlayingFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingCached() ? CacheState.PLAYING : CacheState.STREAMING);
                            startAudioService(playIntent);
                            return;
                        }

                        // Download the file first; it is played once downloaded
                        if (isDownloadable(item.uri)) {
                            String url = item.uri;
                            if (url != null && url.length() > 0) {
                                if (ExternalStorage.isAvailable()) {
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    // The PendingIntent is handed to the cache service so playback
                                    // of this track starts when the download completes.
                                    PendingIntent onDownloaded = Podcast34651.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next());
                                    // A false return means the cache service did not start the
                                    // download, and a toast reports it.
                                    if (!audioCacheService.startDownloadWithOptions(url, false, true, onDownloaded)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                // Without external storage nothing is saved or downloaded; only
                                // the toast is shown.
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }
                } else {
                    // Assets, local files, resources and live streams skip the cache; progress is
                    // still recorded when the cache service is bound.
                    Intent playIntent = new Intent("com.mivorio.dev459376.app855359.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev459376.app855359.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev459376.app855359.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev459376.app855359.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, position);
                    }
                    showCacheState(CacheState.PLAYING);
                    startAudioService(playIntent);
                }
            }
        }
    }

    /**
     * False while the cache service is unbound, so the cancel entry stays hidden then.
     */
    private boolean isQueuedOrDownloading(String urlString) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState cacheState = audioCacheService.getStatus(urlString);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * False while the cache service is unbound. Example: a status of NONE, CANCELLED or ERROR
     * makes the file downloadable; QUEUED, DOWNLOADING, DOWNLOADED or PLAYING does not.
     */
    private boolean isDownloadable(String urlString) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState cacheState = audioCacheService.getStatus(urlString);
        return cacheState != CacheState.QUEUED
                && cacheState != CacheState.DOWNLOADING
                && cacheState != CacheState.DOWNLOADED
                && cacheState != CacheState.PLAYING;
    }

    /**
     * The numeric ids 11 to 19 added through this helper are the ones handled in
     * onContextItemSelected.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        // Add the item to the context menu unless it is already there.
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, textId);
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        // Entries appear only while both the cache service and a playlist are available; otherwise
        // the menu has just this title.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // A remote, uncached episode gets download, cancel, stream, pause and stop entries as
            // its status allows; the other two branches offer play, pause and stop.
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFile())) {

                if (canDownload
                        && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Offer streaming only when the file isn't already streaming, downloading or in use
                boolean showStreaming = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentFile());
                    showStreaming = cacheState != CacheState.STREAMING
                            && cacheState != CacheState.DOWNLOADING
                            && cacheState != CacheState.DOWNLOADED
                            && cacheState != CacheState.PLAYING
                            && cacheState != CacheState.PAUSED;
                }

                if (showStreaming) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause and stop are offered only while the service is on this playlist and track.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered whenever the bar shows progress; the handler still checks that the
            // service holds this playlist.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Now add it if the file is cached
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the ids added in onCreateContextMenu. When the cache service is unbound, download
     * and delete requests are sent as service commands carrying FROM_URI, so they still reach the
     * cache service.
     */
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case 11: // Download & play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        PendingIntent onDownloaded = Podcast34651.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next());

                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithOptions(getCurrentFile(), false, true, onDownloaded);
                        } else {
                            // Same request as the bound call above, expressed as a command:
                            // AUTOPLAY true with the PendingIntent that starts playback
                            // afterwards.
                            Intent intent = new Intent("com.mivorio.dev459376.app855359.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY_INTENT", onDownloaded);

                            startService(intent);
                        }
                    }
                }
                return true;
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev459376.app855359.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            case 13: // Cancel download(s)
                // Cancelling needs the bound service; without it the tap does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14: // Stream
                playEpisode(StreamMode.STREAM);
                return true;
            case 15: // Play
                playEpisode(playerMode);
                return true;
            case 16: // Pause
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                // Stop is sent as a service command and only when the service holds this playlist,
                // so another screen's playback is left running.
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev459376.app855359.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class));
                }
                return true;
            case 18: // Rewind to start
                // The service seeks its own current item, which can differ from the shown track;
                // the seek bar is reset only when the shown track is the active one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // Delete from cache
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev459376.app855359.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Only when the service is on this playlist and track: the cache status becomes PAUSED, then
     * the PAUSE command is sent as a service command.
     */
    private void pausePlayback() {
        if (audioService != null
                && playlist != null) {

            boolean isActiveTrack = playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            if (isActiveTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }

                startService(new Intent("com.mivorio.dev459376.app855359.audio.action.PAUSE", null, getApplicationContext(),
                        AudioService.class));
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Writes to statusIndicator, the time_current view that the blink timer also shows and hides.
     */
    private void setCurrentTime(String sTime) {
        if (statusIndicator == null)
            statusIndicator = findViewById(R.id.time_current);
        if (statusIndicator != null)
            statusIndicator.setText(sTime);
    }

    /**
     * Playlist-level check; isCurrentTrackActive adds the track comparison.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * True when sFile is non-empty and equals the shown episode's URI; the player is not
     * consulted.
     */
    private boolean isPlayingFile(String sFile) {
        return (sFile != null && sFile.length() > 0 && sFile.equals(getCurrentFile()));
    }

    /**
     * Exactly one of play and pause is visible, and the container's click listener does the
     * opposite of the current state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null) {
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setStatusText(String text) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * An index with no item leaves the previous track shown. Otherwise the index is stored and the
     * title, track position, date and description are filled in. Then the cache status, saved
     * progress, duration, menus and the service's player state are applied, the last in the same
     * way as the STATE_CHANGED branch.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;

                String dateText = "";
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date date = DateParser.parse(item.pubDate);
                    Date now = new Date();

                    if (date != null) {

                        // Relative text with minute resolution and abbreviated units and months; a
                        // date that DateParser cannot read is shown as the raw pubDate.
                        CharSequence dt = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateText = dt.toString();
                    } else {
                        dateText = item.pubDate;
                    }
                }

                TextView textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = findViewById(R.id.track_text);

                if (this.trackIndex != -1 && playlist != null) {
                    // Shown 1-based: index 0 in a playlist of 5 gives the arguments 1 and 5.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = findViewById(R.id.description_text);

                // Only null is replaced by the placeholder; an empty description is shown as
                // empty.
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                if (textView != null) {
                    textView.setText(description);
                }

                TextView artistHeader = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                textView = findViewById(R.id.artist_text);

                String artist = "";

                if (artist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the cache state of this item
                refreshCacheState(item.uri);

                CacheState cacheState = CacheState.NONE;
                if (audioCacheService != null) {
                    cacheState = audioCacheService.getStatus(item.uri);
                }

                if (cacheState != CacheState.DOWNLOADING) {
                    // Only a downloading item shows the download progress
                    hideDownloadProgress();
                }

                restoreProgress(item.uri);

                // item.duration is in seconds and the seek bar works in milliseconds. Example:
                // 1800 s gives a max of 1800000, and the total time label shows the formatted
                // seconds.
                if (item.duration > 0) {
                    setTotalTime(TimeFormat.formatSeconds(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                updateGotoTrackItem();
                updateCacheMenu();

                if (audioService != null) {
                    // Uses the service's playing flag without comparing tracks; refreshSeekBar
                    // later applies the track check when it runs.
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlayerState playerState = audioService.getPlayerState();

                    if (playerState == AudioService.PlayerState.Playing) {
                        refreshSeekBar();

                        stopBlink();

                        cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        showCacheState(cacheState);
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        // Blink while paused
                        startBlink();
                        showCacheState(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {

                        resetProgress();

                        stopBlink();

                        cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        showCacheState(cacheState);
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem shownItem = playlist.getItem(this.trackIndex);
                            if (shownItem != null && shownItem.isRemote()) {
                                if (audioCacheService == null
                                    || !audioCacheService.isCached(shownItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void setTotalTime(String sTime) {
        if (timeTotal == null)
            timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(sTime);
    }

    /**
     * Finds the view again after onStop cleared the field, and returns null if the layout has
     * none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * The item is shown when the service holds this playlist and the playlist's current index
     * differs from trackIndex. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive()
                && !(playlist != null && playlist.getCurrentIndex() == trackIndex);

            if (isVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares each item's current visibility with the wanted one and rebuilds the options menu
     * only if one changed, so repeated broadcasts do not rebuild it each time.
     */
    private void updateCacheMenu() {
        boolean changed = false;

        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean remoteUncached = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(file);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                // Download is offered for a remote, uncached episode whose status allows a
                // download.
                boolean shouldBeVisible = remoteUncached && isDownloadable(file);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Cancel requires the status DOWNLOADING.
                boolean shouldBeVisible = remoteUncached && (audioCacheService != null
                        && audioCacheService.getStatus(file) == CacheState.DOWNLOADING);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                // Delete is offered for a remote episode that is in the cache.
                boolean shouldBeVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Does nothing while the cache service is unbound, leaving the status line as it is.
     */
    private void refreshCacheState(String filename) {
        if (audioCacheService != null) {
            showCacheState(audioCacheService.getStatus(filename));
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from
     * CacheState.getLabel.
     */
    private void showCacheState(CacheItem.CacheState cacheState) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED
                || cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Moves the bar and time label back to the start without touching the saved progress in the
     * cache.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Only a saved value above 0 is applied; with 0 or no cache service the bar keeps whatever it
     * showed before.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int savedProgress = audioCacheService.getProgress(file);
            if (savedProgress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(savedProgress);

                    setCurrentTime(TimeFormat.formatMillis(savedProgress));
                }
            }
        }
    }

    /**
     * The running flag stops a second post while one is pending, which would flip visibility twice
     * per interval.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Removes the pending tick and makes the time label visible again, so stopping mid-blink does
     * not leave it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && statusIndicator != null) {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            statusIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again on each call. When the service is prepared on this track, the bar
     * takes the live duration and position and the once-a-second updater starts if playing;
     * otherwise it shows the saved progress. A new drag listener is attached and the play/pause
     * buttons are set.
     */
    private void refreshSeekBar() {

        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isActivePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
            boolean isActiveTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isActiveTrack) {
                // getDuration is in milliseconds, matching the positions used for progress.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getCurrentPosition();

                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                String time = "0:00";
                if (duration > 0) {
                    time = TimeFormat.formatMillis(duration);
                }

                setTotalTime(time);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            } else {
                AudioItem audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }

                // Not the active track: the saved progress from the cache is shown, or 0 when
                // there is none or the cache is unbound.
                if (audioCacheService != null && audioItem != null) {
                    // Load the saved progress
                    int savedProgress = audioCacheService.getProgress(audioItem.uri);

                    if (savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        setCurrentTime(TimeFormat.formatMillis(savedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Replaces any earlier listener. Only user drags act: the service seeks only when it
            // is on this track, but the label and saved progress change either way, so a drag on
            // an inactive track sets where playback will start.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isActivePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                        boolean isActiveTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;

                        if (isActiveTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormat.formatMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });

            {
                // The pause button shows only when the service is playing this playlist's shown
                // track.
                boolean isPlaying = audioService.isPlaying() && isActiveTrack;

                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Sets the options menu items' visibility each time the menu is prepared, using the same rules
     * as updateGotoTrackItem and updateCacheMenu with minor differences in which cache states
     * count.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoCurrentTrackItem != null) {
            // If there is a track loaded into the audio service that isn't us, and that track isn't the
            // current track, offer a link to open the relevant activity.
            if (playlist != null && audioService != null) {

                // Check that the audio service is running this playlist / activity
                boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                // Current track loaded in the service
                int currentTrackIndex = playlist.getCurrentIndex();

                // Show Go to current track if this is the playlist and it's not the current track
                boolean isVisible = (isActivePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);

                gotoCurrentTrackItem.setVisible(isVisible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (canDownload && audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFile())) {

                if (downloadItem != null)
                    downloadItem.setVisible(isDownloadable(getCurrentFile()));
                if (cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(isQueuedOrDownloading(getCurrentFile()));

                if (deleteItem != null)
                    deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
            } else {
                if (downloadItem != null)
                    downloadItem.setVisible(false);
                if (cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(false);

                // Outside the remote-uncached case, delete follows whether the file is in the
                // cache.
                if (deleteItem != null)
                    deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps references to the go-to, download, cancel and delete items so later updates can toggle
     * them without looking them up again.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Switches this screen to the playlist's current track; a toast explains when there is
            // no current index or no playlist.
            case R.id.goto_current_track:
                int position = -1;
                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                    if (position != -1) {
                        showTrack(position);
                        return true;
                    }
                }

                Toast.makeText(this, (playlist != null ? R.string.no_current_track : R.string.error_no_playlist), Toast.LENGTH_LONG)
                    .show();
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev459376.app855359.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev459376.app855359.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev459376.app855359.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class));
                }
                return true;
            case R.id.rewind:
                // Rewind current track to the start
                if (isPlaylistActive()) {

                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds "title (details) uri", where details are the artist, author and date that are
            // present, joined with ", ". Example: artist "A", author "B" and no date give "Ep (A,
            // B) " followed by the URI; with none of the three, the text is the title, a space and
            // the URI.
            case R.id.share: {
                String trackInfo = "";
                String shareText = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;

                        String artist = audioItem.artist;
                        String author = audioItem.author;
                        String date = audioItem.pubDate;

                        boolean artistSpecified = artist != null && artist.length() > 0;
                        boolean authorSpecified = author != null && author.length() > 0;
                        boolean dateSpecified = date != null && date.length() > 0;

                        if (artistSpecified || authorSpecified || dateSpecified) {
                            trackInfo = title + " (";

                            if (artistSpecified) {
                                trackInfo += artist;
                                if (authorSpecified) {
                                    trackInfo += ", " + author;
                                }

                                if (dateSpecified) {
                                    // A date that DateParser cannot read is left out of the
                                    // details.
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        CharSequence customDate = DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        trackInfo += ", " + customDate;
                                    }
                                }
                            } else if (authorSpecified) {
                                trackInfo += author;
                                if (dateSpecified) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        CharSequence customDate = DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        trackInfo += ", " + customDate;
                                    }
                                }
                            } else if (dateSpecified) {
                                Date dt = DateParser.parse(date);
                                if (dt != null) {
                                    CharSequence customDate = DateUtils.formatDateTime(this, dt.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    trackInfo += customDate;
                                }
                            }

                            title = trackInfo + ")";
                        }

                        trackInfo = title + " ";
                        trackInfo += audioItem.uri;
                    }
                    // Without a playlist, the activity title stays as the shared text.
                    shareText = trackInfo;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is placed into the listening_to string and offered to any app that
                // accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Same array that onCreate searches for the parent index.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Loads the ad into the same layout that onCreate fills.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
