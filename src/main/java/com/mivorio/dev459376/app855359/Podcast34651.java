/*
 * Shows a podcast playlist in a RecyclerView and turns taps, option menus and per-episode context
 * menus into requests to AudioService, AudioCacheService, SetRingtoneService and
 * Podcast34651_PlaylistManager. The list is built from four parallel string-array resources or,
 * for expandable playlists, loaded or expanded by the playlist manager and delivered back through
 * local broadcasts. onStart binds both services and registers four receivers, and onStop saves
 * state, unbinds and unregisters them, so the service fields are usable only in between.
 * CacheSyncTask keeps cache records consistent with files on storage and with the player's state.
 */
package com.mivorio.dev459376.app855359;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the button and episode-menu callbacks itself, so EpisodeAdapter is created with this
 * activity as context and as both listeners. Most state lives in fields shared by lifecycle
 * callbacks, dialog callbacks, the broadcast receivers and the background CacheSyncTask, and most
 * of that state is null or -1 until the matching service connection or broadcast has arrived.
 */
public class Podcast34651 extends MivorioActivity implements
        View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeMenuListener
{
    // Context menu
    private final static int ID_SET_AS_RINGTONE = 1;
    /**
     * Group ids for episode context-menu entries: onCreateEpisodeContextMenu passes the action as
     * the group id and the track index as the item id, and onContextItemSelected switches on the
     * group. The three set-as values also serve as pendingPermissionType values and as
     * storage-permission request codes, which is why onRequestPermissionsResult switches on them.
     */
    private final static int ID_SET_AS_NOTIFICATION = 2;
    private final static int ID_SET_AS_ALARM = 3;
    private final static int ID_SHARE = 4;
    /**
     * Download and playback entries are numbered from 11 and ID_TRACK_INFO uses 6, so every group
     * id here is distinct from the set-as and share ids.
     */
    private final static int ID_DOWNLOAD_AND_PLAY = 11;
    private final static int ID_DOWNLOAD = 12;
    private final static int ID_CANCEL_DOWNLOAD = 13;
    private final static int ID_STREAM = 14;
    private final static int ID_PLAY = 15;
    private final static int ID_PAUSE = 16;
    private final static int ID_STOP = 17;
    private final static int ID_REWIND = 18;
    private final static int ID_DELETE = 19;
    private final static int ID_TRACK_INFO = 6;

    // Ringtone types passed to the SetRingtoneService
    private final static int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * getRingtoneTypeName maps only these three values to display names and throws for any other,
     * so any new type needs a case there as well.
     */
    private final static int RINGTONE_TYPE_NOTIFICATION = 2;
    private final static int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the parked
     * set-as action when the screen returns with the permission granted.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so one value is shared by every instance of this activity; when false,
     * onCreateEpisodeContextMenu leaves out the download and download-and-play entries.
     */
    private static boolean showDownloadOptions = true;

    // Activity Detail
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set in the ServiceConnection callbacks; audioCacheService is cleared in onStop and
     * audioService in onDestroy, so code checks both for null before every use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The bound and started flags keep onStart from binding twice; onStop resets both so the next
     * onStart binds again.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;

    /**
     * The list on screen. It may be replaced by the service's matching playlist object when the
     * service connects, or by a list loaded or expanded by the playlist manager.
     */
    private Playlist playlist;
    private AudioCacheApi cacheSnapshot;
    private View trackInfoView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int toolbarSwatch;

    /**
     * -1 means not read yet; onCreate fills it from AnalyticsHelper, and it is passed along when
     * the app name is used as fallback share text.
     */
    int accentColor = -1;

    // Start Options
    private int pendingPermissionType = -1;
    /**
     * The set-as action and track index waiting on a permission, or -1 for none. They carry the
     * request through a confirmation dialog, the system settings screen or the permission prompt,
     * and every path that ends the request resets both.
     */
    private int pendingPermissionIndex = -1;

    // Player Type
    private StreamMode playerType = StreamMode.STREAM;

    // Track Info
    final static int DIALOG_TRACK_INFO_KEY = 2;
    /**
     * Managed dialog ids for showDialog: the track-info result dialog, and the progress dialog
     * whose onPrepareDialog starts the lookup.
     */
    final static int DIALOG_GET_TRACK_INFO_KEY = 3;
    /**
     * The episode whose info is being fetched; saved in onSaveInstanceState so a recreated
     * activity knows a lookup was in progress.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoLoader infoTask;
    /**
     * A live-stream URL for which isNewBadHtml returns false, making onPrepareDialog show empty
     * metadata instead of starting a MetadataTask. Volatile, so a write from another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by Podcast34651_PlaylistManager rather than built from
     * resources; onRestart only reloads and onStop only saves the file in that case.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the service and the list are ready; cleared after use, and
     * onCreate always starts it false.
     */
    private boolean startFromBeginning;

    // Other Actions
    private boolean retainingConfig;

    // Services
    private Toast toast = null;
    /**
     * Last status or error message shown, kept so onCreate can show it again after recreation.
     */
    private String statusText;

    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Gate the set-as and share actions in onContextItemSelected and the share entry in the
     * context menu; the set-as flags start false and share starts true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Created with the activity, so posted runnables run on the main thread that constructed it,
     * letting results from background tasks reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Scroll offset of the track-info dialog, captured while it is showing and reapplied after the
     * description text is set.
     */
    int trackInfoScrollY;

    /**
     * True while the track-info dialog is open; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog's views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Text sections for the track-info dialog, filled by fillTrackInfo and carried through
     * onSaveInstanceState; a null or empty section hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /*
     * Auto Play
     */

    private int autoPlayTrack = -1;
    /**
     * The newest cache reconciliation task, cancelled in onStop. autoPlayTrack above holds the
     * AutoPlayTrack intent extra, or -1 for none, until the service can play it.
     */
    private CacheSyncTask cacheTask;

    // Recycler views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh indicator was requested before the refresh menu item existed;
     * onCreateOptionsMenu then shows it and the flag drops back to false.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh menu item in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Builds a service PendingIntent that tells AudioService to play one track, for
     * AudioCacheService to fire once a download completes. It carries the track index, the
     * playlist id when there is a playlist, the playlist manager's action prefix, a non-empty
     * title, and a nested PendingIntent asking the playlist manager to load
     * Podcast34651_playlist.json. The nested one gets a fresh code from RequestCodes.next so it is
     * not merged with another PendingIntent for the same intent; the outer one uses the caller's
     * requestCode.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                int index, String title, int requestCode) {
        Intent willPlayIntent = new Intent(
                "com.mivorio.dev459376.app855359.audio.action.PLAY", null, context, AudioService.class);
        willPlayIntent.putExtra("com.mivorio.dev459376.app855359.extra.TRACK_INDEX", index);
        willPlayIntent.putExtra("com.mivorio.dev459376.app855359.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            willPlayIntent.putExtra("com.mivorio.dev459376.app855359.extra.PLAYLIST_ID", playlist.id);
        }
        willPlayIntent.putExtra("com.mivorio.dev459376.app855359.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast34651_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            willPlayIntent.putExtra("com.mivorio.dev459376.app855359.extra.TITLE", title);
        }
        Intent loadIntent = Podcast34651_PlaylistManager.createLoadIntent(context, "Podcast34651_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context, RequestCodes.next(), loadIntent, 0);
        willPlayIntent.putExtra("com.mivorio.dev459376.app855359.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return PendingIntent.getService(
                context, requestCode, willPlayIntent, 0);
    }

    /**
     * Builds share text from an item: the title, then album, artist and formatted release date in
     * parentheses separated by commas, then the URI, all placed into R.string.listening_to. For
     * example title Episode 5 with artist Host and no album or date gives Episode 5 (Host), a
     * space and the URI. With an empty title only the URI is used, and a null item leaves the
     * inner text empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String releaseDate = item.pubDate;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasReleaseDate =
                        releaseDate != null && releaseDate.length() > 0;
                // The album branch appends artist and date after the album, the artist branch
                // appends the date, and a date on its own gets no leading comma; for example album
                // A with a date but no artist gives (A, date).
                if (hasAlbum || hasArtist || hasReleaseDate) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasReleaseDate) {
                            Date date = DateParser.parse(releaseDate);
                            nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasReleaseDate) {
                                Date date = DateParser.parse(releaseDate);
                                nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else {
                            if (hasReleaseDate) {
                                Date date = DateParser.parse(releaseDate);
                                nowPlaying += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                // The title is non-empty in this branch, so a space always separates the text from
                // the URI.
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            } else {
                nowPlaying = "";
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to format in every case, including a null item.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If settings can now be written and a request is parked, the
     * same set-as action moves on to the storage-permission step; otherwise the parked request is
     * dropped. Every request code still reaches the superclass afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSystemSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators by view id; a null view is
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // The playlist is handed to the service first so the play action applies to it,
                // starting at the playlist's current index, or 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        int position = playlist != null? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev459376.app855359.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev459376.app855359.extra.PLAYER_TYPE", 2);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this playlist, the service changes track; otherwise
                    // only the local current index moves and the list is redrawn to show it, and
                    // without a playlist a toast reports the error.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with its own toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode order = getPlaylistOrder();
                    if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                        order = Playlist.ShuffleMode.SHUFFLE;
                        String message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(order, message);
                    } else {
                        order = Playlist.ShuffleMode.SEQUENTIAL;
                        String message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(order, message);
                    }
                    break;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                // mode reads as OFF, so a tap selects ONE_TRACK.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case ONE_TRACK: {
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            String message = getString(R.string.repeating_all_songs);
                            setRepeatMode(mode, message);
                            break;
                        }
                        case OFF: {
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            String message = getString(R.string.repeating_current_song);
                            setRepeatMode(mode, message);
                            break;
                        }
                        case ALL_TRACKS: {
                            mode = Playlist.RepeatMode.OFF;
                            String message = getString(R.string.repeat_is_off);
                            setRepeatMode(mode, message);
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Dispatches episode context-menu actions. The group id names the action and the item id is
     * the track index, as set up in onCreateEpisodeContextMenu; an item id of -1 skips the switch
     * and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        Intent intent;
        boolean handled = false;
        if (index != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Set-as actions need write-settings access first; without it the request is
                // parked and the user is asked, and onActivityResult resumes it after the settings
                // screen.
                case ID_SET_AS_RINGTONE:
                    if (canSetRingtone) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(ID_SET_AS_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(ID_SET_AS_RINGTONE, index);
                        }
                    }
                    break;
                case ID_SET_AS_NOTIFICATION:
                    if (canSetNotification) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(ID_SET_AS_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(ID_SET_AS_NOTIFICATION, index);
                        }
                    }
                    break;
                case ID_SET_AS_ALARM:
                    if (canSetAlarm) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(ID_SET_AS_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(ID_SET_AS_ALARM, index);
                        }
                    }
                    break;
                // Shares text describing the chosen episode through an ACTION_SEND text intent,
                // falling back to the app name when the text is empty; a missing playlist or item
                // shows an error toast instead and nothing is sent.
                case ID_SHARE:
                    if (canShare) {
                        intent = null;
                        AudioItem episode;
                        Playlist currentList = playlist;
                        if (currentList != null) {
                            episode = currentList.getItem(index);
                            if (episode != null) {
                                String nowPlaying = buildNowPlayingText(episode);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AnalyticsHelper.getAppName(Podcast34651.this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Play and stream both go through playTrack, which resumes from the stored cache
                // progress.
                case ID_PLAY:
                case ID_STREAM:
                    playTrack(index);
                    break;
                case ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem episode = playlist.getItem(index);
                        // Only remote, non-live items can be downloaded. The PendingIntent from
                        // buildPlayPendingIntent is handed to the cache service so playback starts
                        // when the download finishes. When the cache service is not bound, the
                        // same request goes out as a DOWNLOAD intent carrying the URI, the
                        // autoplay flag and the PendingIntent.
                        if (episode != null && episode.isRemote()
                                && !episode.type.isLiveStream()) {
                            // Media item - autoplay
                            int requestCode = RequestCodes.next();
                            String title = episode.title;
                            PendingIntent contentIntent = buildPlayPendingIntent(
                                    this, playlist, index, title, requestCode);
                            if (contentIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithOptions(
                                            episode.uri,
                                            false, true, contentIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev459376.app855359.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", episode.uri);
                                    intent.putExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY_INTENT",
                                            contentIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // A plain download passes the same checks as above but asks for no autoplay.
                case ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem episode = playlist.getItem(index);
                        if (episode != null && episode.isRemote()
                                && !episode.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(episode.uri, false);
                            } else {
                                intent = new Intent("com.mivorio.dev459376.app855359.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", episode.uri);
                                intent.putExtra("com.mivorio.dev459376.app855359.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the entry does nothing.
                case ID_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem episode = playlist.getItem(index);
                        if (episode != null) {
                            audioCacheService.cancelDownload(episode.uri);
                        }
                    }
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen
                // track is its current one, so the menu of another episode cannot pause playback.
                case ID_PAUSE:
                    if (isPlayingThisPlaylist()) {
                        if (audioService != null && playlist != null
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case ID_STOP:
                    if (isPlayingThisPlaylist()) {
                        if (audioService != null && playlist != null
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Deletes the cached file directly when the cache service is bound, or through a
                // DELETE intent otherwise.
                case ID_DELETE:
                    if (playlist != null) {
                        AudioItem episode = playlist.getItem(index);
                        if (episode != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(episode.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev459376.app855359.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", episode.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Rewinding the current track of this playlist seeks the player to 0 and also
                // zeroes its stored progress; for any other track only the stored progress is
                // zeroed, so playTrack later sends SEEK_TO 0. Without a bound cache service a
                // non-current track cannot be rewound, and the list is redrawn only when something
                // changed.
                case ID_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // lookup itself.
                case ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem episode = playlist.getItem(index);
                        if (episode != null) {
                            pendingInfoItem = episode;
                            showDialog(DIALOG_GET_TRACK_INFO_KEY);
                        }
                    }
                    break;
                // Unknown groups return the superclass result at once.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Restores the saved dialog and refresh state, picks the playlist source, sets up the list and
     * the ad, and records the display rotation. In the first two source branches the playlist
     * arrives later through PlaylistManagerReceiver; in the third it is built synchronously from
     * resources.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34651_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AnalyticsHelper.getAccentColor(this);
        }

        // True when a saved instance state says a track-info lookup was in progress.
        boolean infoPending = false;
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingInfoItem = state.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                infoPending = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // A restored status message is shown again; these keys must stay in step with the ones
            // written in onSaveInstanceState.
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Track to play once the service connects, or -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        startFromBeginning = false;

        // If we were in the middle of loading or expanding, show the progress indicator.
        if (Podcast34651_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is already loading or expanding, no new request is sent; the
            // result broadcast will deliver the playlist. Without saved state the expandable flag
            // is read fresh.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast34651_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        } else if ((playlistExpandable = Playlist.isExpandable(this))) {
            // Load the saved expanded playlist
            needRefreshAction = true;
            // Passes a maximum age of one day, or 0 when the track-info dialog is showing or its
            // lookup was pending.
            loadPlaylist((showingTrackInfo || infoPending) ? 0 : DateUtils.DAY_IN_MILLIS);
        } else {
            // Builds the playlist from four parallel resource arrays; entry i of each array
            // describes track i.
            Resources res = getResources();
            String[] files = res.getStringArray(R.array.Podcast34651_track_files);
            String[] titles = res.getStringArray(R.array.Podcast34651_track_titles);
            String[] descriptions = res.getStringArray(R.array.Podcast34651_track_descriptions);
            String[] types = res.getStringArray(R.array.Podcast34651_track_types);

            Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
            pb.name = "Podcast34651/podcast_playlist_855359_459376_34651";
            pb.buildState = Playlist.PlaylistBuilder.BuildState.STARTED;
            pb.items = null;
            buildItems:
            {
                // All four arrays must exist and have the same length, otherwise items stays null;
                // for example three files with only two titles gives a playlist with no items.
                // AudioItemType.valueOf throws IllegalArgumentException when a type entry is not
                // an enum constant name.
                if (files != null && titles != null && descriptions != null && types != null
                        && files.length == titles.length && files.length == descriptions.length
                        && files.length == types.length
                        ) {
                    int n = files.length;
                    pb.items = new ArrayList<>(n);
                    for (int i = 0; i < n; ++i) {
                        // Breaking out of the labelled block skips the timestamp and the FINISHED
                        // state below.
                        if (pb.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                            break buildItems;
                        }
                        String fileName = files[i];
                        AudioItem.AudioItemType trackType =
                                AudioItem.AudioItemType.valueOf(types[i]);
                        AudioItem.AudioItemBuilder ib = new AudioItem.AudioItemBuilder();
                        ib.uri = fileName;
                        ib.title = titles[i];
                        ib.description = descriptions[i];
                        ib.type = trackType;
                        AudioItem item = ib.build();
                        pb.items.add(item);
                    }
                }
                pb.timestamp = System.currentTimeMillis();
                pb.buildState = Playlist.PlaylistBuilder.BuildState.FINISHED;
            }
            pb.type = Playlist.PlaylistType.MANUAL;
            // The new list takes its shuffle mode from getPlaylistOrder, which at this point falls
            // back to the service or SEQUENTIAL because playlist is still unset.
            pb.shuffleMode = getPlaylistOrder();
            pb.repeatMode = Playlist.RepeatMode.OFF;
            pb.activityClassName = "com.mivorio.dev459376.app855359.Podcast34651_Episode";
            // updateList creates the adapter for the built playlist straight away.
            playlist = pb.build();
            updateList();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields, and closing it either way
     * clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO_KEY: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO_KEY:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling while a task exists also clears the pending item and
                                // removes the dialog, so the next showDialog builds a fresh one;
                                // with no task the dialog is only dismissed.
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO_KEY);
                                }
                            }
                        }
                );
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, forces share onto the toolbar when showShareAction is set, and
     * keeps refresh only for expandable playlists. A refresh indicator requested before the menu
     * existed, recorded in refreshInProgress, is shown now that refreshMenuItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem aMenuItem = menu.findItem(R.id.share);
            if (aMenuItem != null) {
                aMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                aMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(
                inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Cancels any lookup and drops the pending item and the service reference, so later callbacks
     * find nothing to act on.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items it does not mark handled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track only when the service holds
            // this playlist with a current index; otherwise a toast says there is no current
            // track. The playlist is stored with Podcast34651_PlaylistManager before the activity
            // starts.
            case R.id.goto_current_track: {
                Intent intent = null;
                if (playlist != null && audioService != null && playlist.matches(audioService
                        .getPlaylist())) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        intent = new Intent(this, Podcast34651_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast34651_PlaylistManager.setLoadedPlaylist(playlist);
                    }
                }
                if (intent != null) {
                    handled = true;
                    startActivity(intent);
                } else {
                    handled = true;
                    String message = getString(R.string.no_current_track);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break; }
            case R.id.refresh:
                handled = true;
                // Save the list position, then expand the playlist.
                savePlaybackState();
                expandPlaylist();
                break;
            // Share text comes from an active service when there is one: its now-playing text
            // unless it equals the no_track string, then the current item's URI. Otherwise it
            // comes from the local current item through buildNowPlayingText, and as a last resort
            // from the app name.
            case R.id.share: {
                handled = true;
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AnalyticsHelper.getAppName(this,
                            accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Repeat entries count as handled only with a playlist; without one the superclass
            // receives the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;
            }
            // Shuffle entries are always handled; without a playlist setShuffleMode changes
            // nothing and, with a null status, shows no toast.
            case R.id.shuffle_mode_off: {
                handled = true;
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(order, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = true;
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(order, null);
                break;
            }
            case R.id.preferences: {
                handled = true;
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground, and
     * resets retainingConfig, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo fields
     * into the views; for the progress dialog it starts the lookup for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_KEY:
                // Each optional section follows one rule: heading, divider and text are made
                // VISIBLE only when the field is non-empty and GONE otherwise, so no blank space
                // remains.
                if (showingTrackInfo && trackInfoView != null) {
                    View aView;
                    aView = trackInfoView.findViewById(R.id.title_text);
                    if (aView instanceof TextView) {
                        TextView tv = (TextView) aView;
                        String title = trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title string instead.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }
                    aView = trackInfoView.findViewById(R.id.artist_heading);
                    View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
                    View textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (aView != null) {
                            aView.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null
                                && textView instanceof TextView) {
                            TextView tv = (TextView) textView;
                            tv.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (aView != null) {
                            aView.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    aView = trackInfoView.findViewById(R.id.album_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (aView != null) {
                            aView.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null
                                && textView instanceof TextView) {
                            TextView tv = (TextView) textView;
                            tv.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (aView != null) {
                            aView.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    aView = trackInfoView.findViewById(R.id.year_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (aView != null) {
                            aView.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null
                                && textView instanceof TextView) {
                            TextView tv = (TextView) textView;
                            tv.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (aView != null) {
                            aView.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    aView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (aView != null) {
                            aView.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null
                                && textView instanceof TextView) {
                            TextView tv = (TextView) textView;
                            tv.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (aView != null) {
                            aView.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    aView = trackInfoView.findViewById(R.id.description_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (aView != null) {
                            aView.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null
                                && textView instanceof TextView) {
                            TextView tv = (TextView) textView;
                            tv.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the track info scroll position
                            View v = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, once the height of the
                            // new description text is known.
                            if (v instanceof ScrollView) {
                                final ScrollView scrollView = (ScrollView) v;
                                scrollView.post(new Runnable(){
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (aView != null) {
                            aView.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO_KEY:
                AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live streams get server metadata through MetadataTask unless their URL
                    // equals lastBadHtml, in which case the dialog opens at once with empty
                    // metadata.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            MetadataCallback callback = new MetadataCallback(this, item);
                            MetadataTask task = new MetadataTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        // Bundled assets are opened from the asset tree, prefixed by the playlist
                        // folder when it is set; for example uri ep1.mp3 with folder audio opens
                        // audio/ep1.mp3. Every other item is read by StreamInfoTask as a URL.
                        if (item.isAsset())
                        {
                            /*
                             * Track source is ASSET
                             */
                            AssetTrackTask task = new AssetTrackTask(callback);
                            infoTask = task;
                            try
                            {
                                AssetFileDescriptor descriptor;
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                {
                                    fileName = folder + '/' + fileName;
                                }
                                descriptor = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e)
                            {
                                // A missing asset clears the lookup state and reports the error on
                                // the main thread through AssetErrorRunnable.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Assume URLs are STREAMS
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item, NoItemRunnable reports that there was nothing to look up.
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Shows go-to-current-track only when the service holds this playlist and it has a current
     * index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null && playlist.matches(audioService
                    .getPlaylist())) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ID_SET_AS values passed by setRingtoneWithPermission, so each
     * case maps back to its ringtone type and uses the parked index. A denied or empty result does
     * nothing, and the parked request is cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    // ActivityCompat.OnRequestPermissionsResultCallback method
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case ID_SET_AS_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case ID_SET_AS_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case ID_SET_AS_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * For expandable playlists, coming back from the background rereads the manager's stored
     * status: EXPANDED triggers a new expansion and SAVED reloads the file with a one-day maximum
     * age. Any other status keeps the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast34651_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the expanded playlist...
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The info dialog's scroll position is captured only
     * while the dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Connects to the services and registers the local receivers. AudioService is only bound, with
     * a START action intent; AudioCacheService is both started and bound with BIND_IMPORTANT, so
     * it keeps running after unbinding.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode preference is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev459376.app855359.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev459376.app855359.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection,
                    BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev459376.app855359.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    BIND_AUTO_CREATE
                            | BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // When the cache service is still bound, cacheConnection.onServiceConnected will not
            // run again, so the cache files are selected here instead.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Podcast34651_cache.dat");
        }
        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // them, which keeps registrations paired.
        if (cacheReceiver == null)
        {
            // The cache receiver hears download, status, delete, load, cancel and error
            // broadcasts; the others hear player, ringtone and playlist-manager broadcasts.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev459376.app855359.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev459376.app855359.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(
                        cacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev459376.app855359.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app855359.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app855359.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app855359.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app855359.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev459376.app855359.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev459376.app855359.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart. The playlist file is saved first unless the manager is already saving or
     * expanding, and any cache sync is cancelled.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable
                && !Podcast34651_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // The adapter drops its cache reference before the cache service is unbound.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof EpisodeAdapter) {
            EpisodeAdapter itemAdapter = (EpisodeAdapter) adapter;
            if (itemAdapter != null) {
                itemAdapter.setAudioCache(null);
            }
        }
        // The save request is made before audioCacheService is cleared below, since it needs that
        // reference.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(
                    cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }
        // Views found lazily are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    /**
     * The analytics label is the same string used as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34651_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the static parentChecker shared by all instances of this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A swatch of -1 is ignored and the previous value kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int finalSwatch) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Opens the episode screen for a tapped row, ignoring negative indexes. The playlist is stored
     * with the manager first, and the activity is started through AdCallback passed to
     * AdLoader.runAfterAd.
     */
    @Override
    public void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this,
                Podcast34651_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast34651_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.runAfterAd(this, new AdCallback(this, intent));
    }

    /**
     * Builds the long-press menu for one episode, giving every entry the action as group id and
     * the index as item id. An invalid index gets an empty menu. Without a bound cache service
     * only track info and share are offered. Remote items that are neither cached nor stream-only
     * get download, cancel, stream and playback entries from the cache state; all other items get
     * play, pause, stop, rewind and delete from the playlist's player state.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isUncachedRemote = item != null && item.isRemote() &&
                        !item.isStreamOnly() &&
                        !audioCacheService.isCached(item.uri);
                if (isUncachedRemote) {
                    if (showDownloadOptions) {
                        String uri = item.uri;
                        CacheItem.CacheState downloadState = audioCacheService.getStatus(uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing.
                        boolean canDownload =
                                downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Show download/play option only if not already a stream
                            if (audioCacheService.getStatus(item.uri) !=
                                    CacheItem.CacheState.STREAMING) {
                                menu.add(ID_DOWNLOAD_AND_PLAY,
                                        index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ID_DOWNLOAD,
                                    index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    // Cancel appears only while the item is downloading.
                    boolean isDownloading =
                            (audioCacheService != null
                                    && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(ID_CANCEL_DOWNLOAD,
                                index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = audioCacheService.getStatus(uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream =
                            streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(ID_STREAM,
                                index, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // The item counts as playing only when the service holds this playlist and the
                    // item is its current one; pause then needs the player to be playing.
                    boolean isPlaying = (audioService != null) &&
                            playlist.matches(audioService.getPlaylist());
                    isPlaying = isPlaying && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        if (audioService.isPlaying()) {
                            menu.add(ID_PAUSE,
                                    index, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (isPlaying) {
                            if (audioService.isPlaying() ||
                                    audioService.isPaused()) {
                                menu.add(ID_STOP,
                                        index, 0,
                                        R.string.audio_context_menu_stop);

                                // Add rewind if allowed and needed
                                boolean canSeek = false;
                                // Rewind appears only when the player is past position 0.
                                if (audioService != null && audioService.getCurrentPosition() > 0)
                                {
                                    canSeek = true;
                                }
                                if (canSeek) {
                                    menu.add(ID_REWIND,
                                            index, 0,
                                            R.string.audio_context_menu_rewind);
                                }
                            } else {
                                // A current item that is neither playing nor paused can still be
                                // rewound when it has stored progress.
                                if (audioCacheService.getProgress
                                        (item.uri) > 0) {
                                    menu.add(ID_REWIND,
                                            index, 0,
                                            R.string.audio_context_menu_rewind);
                                }
                            }
                        }
                    } else {
                        // Items that are not current show rewind when the cache holds progress for
                        // them.
                        if (audioCacheService.getProgress(
                                item.uri) > 0) {
                            menu.add(ID_REWIND,
                                    index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Here the state comes from the playlist's playerState field. Play is hidden
                    // only when this item is current and Playing; pause needs Playing or
                    // Preparing, and stop any state other than Stopped.
                    boolean isPlaying = (audioService != null) &&
                            playlist.matches(audioService.getPlaylist());
                    isPlaying = isPlaying && playlist.isCurrentIndex(index);
                    AudioService.PlayerState state = playlist.playerState;
                    if (!isPlaying ||
                            (state != AudioService.PlayerState.Playing)) {
                        menu.add(ID_PLAY,
                                index, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        if (state == AudioService.PlayerState.Playing ||
                                state == AudioService.PlayerState.Preparing) {
                            menu.add(ID_PAUSE,
                                    index, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(ID_STOP,
                                    index, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        // Add rewind if allowed and needed
                        boolean canSeek = false;
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            canSeek = true;
                        }
                        if (canSeek) {
                            menu.add(ID_REWIND,
                                    index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(
                                item.uri) > 0) {
                            menu.add(ID_REWIND,
                                    index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears for any cached item.
                    if (item != null &&
                            audioCacheService.isCached(item.uri)) {
                        menu.add(ID_DELETE,
                                index, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info, and share when allowed, are added for every valid index whatever the
            // cache state.
            menu.add(ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            if (canShare) {
                menu.add(ID_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its enum name under
     * REPEAT_MODE in a private preferences file with commit, which writes synchronously. A single
     * Toast is reused so quick taps replace its text rather than queueing several toasts; a null
     * or empty status shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev459376.app855359.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Changes only the local playlist's shuffle mode, then shows the status in the shared toast
     * when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String status) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(status);
            toast.show();
        }
    }

    /**
     * On connection the service is read from the binder. A service with no playlist or an empty
     * one receives this activity's list; a service with a matching list keeps it, and the activity
     * adopts that same object so both share the current index and player state. Cache sync and any
     * auto-play or start-from-beginning request then run, and the options menu is rebuilt so
     * go-to-current-track can appear.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.matches(servicePlaylist)) {
                    // Start using the service playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter instanceof EpisodeAdapter) {
                        EpisodeAdapter itemAdapter = (EpisodeAdapter) adapter;
                        if (itemAdapter != null) {
                            itemAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                startCacheSync();
                // A pending auto-play track wins over start-from-beginning, and both requests are
                // consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else {
                    if (startFromBeginning) {
                        playTrack(0);
                        startFromBeginning = false;
                    }
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * True whenever the service holds a playlist matching this one, whether or not it is actually
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = (audioService != null &&
                playlist != null &&
                playlist
                        .matches(audioService.getPlaylist()));
        return isPlaying;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Replaces the refresh menu item with a progress view. When the menu has not been created yet,
     * refreshInProgress records the request so onCreateOptionsMenu can show it later; once shown
     * the flag is false.
     */
    private void showRefreshIndicator() {
        boolean startProgressNow = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.webview_refresh_progress);
            startProgressNow = false;
        }
        refreshInProgress = startProgressNow;
    }

    /**
     * Restores the refresh item's normal view and clears any deferred request.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Starts a new CacheSyncTask on each call and keeps only the newest in cacheTask; called when
     * either service connects and when a cache file finishes loading.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Asks Podcast34651_PlaylistManager to expand the playlist. It stores an item-less base
     * playlist with the same name, type, modes and episode activity as the manager's loaded
     * playlist, passes the resource ids of the four track arrays rather than their contents, and
     * names the output file. The result arrives as PLAYLIST_EXPANDED or as ERROR with
     * ERROR_EXPANDING, and both hide the indicator shown here.
     */
    private void expandPlaylist() {
        // Call the playlist manager to expand the playlist
        Intent intent = new Intent(
                "com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast34651_PlaylistManager.class);

        // Build the base playlist
        Playlist.PlaylistBuilder pb =
                new Playlist.PlaylistBuilder(this);
        pb.name = "Podcast34651/podcast_playlist_855359_459376_34651";
        pb.type = Playlist.PlaylistType.MANUAL;
        pb.shuffleMode = getPlaylistOrder();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.activityClassName = "com.mivorio.dev459376.app855359.Podcast34651_Episode";

        Podcast34651_PlaylistManager.setLoadedPlaylist(pb.build());

        int trackFiles = R.array.Podcast34651_track_files;
        intent.putExtra("com.mivorio.dev459376.app855359.PlaylistManager.extra.FILES_RES_ID", trackFiles);

        int trackTitles = R.array.Podcast34651_track_titles;
        intent.putExtra("com.mivorio.dev459376.app855359.PlaylistManager.extra.TITLES_RES_ID", trackTitles);

        int trackDescriptions = R.array.Podcast34651_track_descriptions;
        intent.putExtra("com.mivorio.dev459376.app855359.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptions);

        int trackTypes = R.array.Podcast34651_track_types;
        intent.putExtra("com.mivorio.dev459376.app855359.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypes);

        intent.putExtra(
                "com.mivorio.dev459376.app855359.PlaylistManager.extra.FILENAME", "Podcast34651_playlist.json");

        // Tell the playlist manager to save the expanded playlist after expanding
        intent.putExtra(
                "com.mivorio.dev459376.app855359.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshIndicator();
    }

    /**
     * Shows the current playlist, creating the EpisodeAdapter on first use and otherwise swapping
     * the playlist and cache into it. It then scrolls to the row saved by savePlaybackState, and
     * when the service is bound, consumes any auto-play or start-from-beginning request.
     */
    private void updateList()
    {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            AudioCacheApi cache = null;
            if (audioCacheService != null) {
                cache = audioCacheService;
            }
            adapter = new EpisodeAdapter(this, this, this, playlist, cache);
            recyclerView.setAdapter(adapter);
        } else {
            EpisodeAdapter itemAdapter = (EpisodeAdapter) adapter;
            if (itemAdapter != null) {
                itemAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    itemAdapter.setAudioCache(audioCacheService);
                }
            }
        }
        SharedPreferences prefs;
        // This activity's own preferences, the same file savePlaybackState writes; with no saved
        // value the list starts at row 0.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // The requested track plays only when the service is stopped, or paused on another
            // playlist, so an existing session on this list is not interrupted. The request is
            // consumed either way: autoPlayTrack 3 while the service plays this list plays nothing
            // and resets to -1.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                // Play if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither request pending there is nothing to start.
                if (!startFromBeginning) {
                    return;
                }
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            }
            startFromBeginning = false;
        }
    }

    /**
     * Takes the shuffle mode from the local playlist, then from the service, and otherwise
     * defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * in this activity's preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No row is fully visible in an empty list or when one row is taller than the screen;
            // position -1 is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    // Save the player state and the current track
                    if (playlist != null) {
                        String playerStateName =
                                playlist.playerState.name();
                        edit.putString("playerState", playerStateName);
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Updates the seek bar and time label from the service position and reposts itself every 1000
     * ms while playing, so it stops on its own once playback stops or the service or seek bar is
     * gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater =
            new Runnable()
            {
                public void run()
                {
                    if (audioService != null)
                    {
                        if (seekBar != null)
                        {
                            int position = audioService.getCurrentPosition();
                            String time;
                            if (position != -1)
                            {
                                seekBar.setProgress(position);
                                time = TimeFormat.formatMillis(position);
                            }
                            else
                            {
                                seekBar.setProgress(position);
                                time = "0:00";
                            }
                            showCurrentTime(time);
                            if (audioService
                                    .isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Stores the cache service, selects audio_cache.dat as current and preloads this podcast's
     * cache file, then enables caching in the audio service when it holds this playlist. The
     * adapter receives the cache so rows can show download state, and a cache sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Podcast34651_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof EpisodeAdapter) {
                EpisodeAdapter itemAdapter = (EpisodeAdapter) adapter;
                itemAdapter.setAudioCache(audioCacheService);
            }
            startCacheSync();
        }

        // Disconnection detaches the cache from the adapter and clears cacheSnapshot, while
        // audioCacheService keeps its reference until onStop.
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            cacheSnapshot = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof EpisodeAdapter) {
                EpisodeAdapter itemAdapter = (EpisodeAdapter) adapter;
                itemAdapter.setAudioCache(null);
            }
        }
    };

    /**
     * Checks whether the cache service's path for the name exists on storage; a null or empty
     * name, or an unbound cache service, counts as not cached. Also called from the CacheSyncTask
     * background thread.
     */
    private boolean isFileCached(String trackName) {
        boolean isCached = false;
        if (audioCacheService != null) {
            String trackFileName = trackName;
            if (trackFileName != null && trackFileName.length() > 0) {
                boolean exists = ((new File(audioCacheService
                        .getFilePath(trackFileName))).exists());
                isCached = exists;
            }
        }
        return isCached;
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age in
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long defaultMaxAge) {
        Intent intent= new Intent(
                "com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.action.LOAD", null, this,
                Podcast34651_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev459376.app855359.PlaylistManager.extra.FILENAME",
                "Podcast34651_playlist.json");
        intent.putExtra("com.mivorio.dev459376.app855359.PlaylistManager.extra.MAX_AGE_MILLISECS",
                defaultMaxAge);

        startService(intent);
    }

    /**
     * Receives a finished lookup result. The task and pending item are cleared at once; the dialog
     * work is posted to the main thread, where the progress dialog is removed, the fields are
     * filled, the scroll position is reset to the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO_KEY);
                            fillTrackInfo(item, metadata);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO_KEY);
                            isNewBadHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Remembers the text for recreation and shows it in the track title view, looked up on first
     * use and again after playTrack or onStop clears it.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Makes index current and asks the service to play it. The item comes from the adapter's
     * playlist, and if that yields nothing no request is sent. The service receives this playlist
     * and the index, plus SEEK_TO from the stored progress whenever it is 0 or more, so a track
     * with progress 90000 is sent SEEK_TO 90000. The same intent binds the service when it is not
     * bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        int position = -1;
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof EpisodeAdapter) {
            EpisodeAdapter recyclerAdapter = (EpisodeAdapter) adapter;
            if (recyclerAdapter != null) {
                if (recyclerAdapter.playlist != null) {
                    item = recyclerAdapter.playlist.getItem(index);
                }
            }
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev459376.app855359.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    String trackUri = item.uri;
                    position = audioCacheService.getProgress(trackUri);
                    if (position >= 0) {
                        intent.putExtra("com.mivorio.dev459376.app855359.extra.SEEK_TO", position);
                    }
                }
                startService(intent);
                // The title view is looked up again on the next status update.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Sends an item to SetRingtoneService as a ringtone, notification or alarm sound. External
     * storage must be mounted, the index valid and the item not a live stream. When
     * TelephonyManager is missing or reports no phone type, a ringtone is refused with a toast
     * while notification and alarm sounds still go ahead. Each refusal names the sound type in its
     * toast.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        boolean haveSDCard = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (haveSDCard) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean warn = false;
                        TelephonyManager tm = (TelephonyManager)
                                getSystemService(TELEPHONY_SERVICE);
                        if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            // No phone, so it must be a tablet on Wifi.
                            warn = true;
                        }
                        if (warn && (type == RINGTONE_TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder for locating
                            // assets, and the type code.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev459376.app855359.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev459376.app855359.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev459376.app855359.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a ringtone type code to its display name; any value other than the three RINGTONE_TYPE
     * constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Shows an OK and Cancel dialog with one click listener for both buttons, which tells them
     * apart by the which argument; dismissal with back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener dismissListener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(dismissListener)
                .create();
        dialog.show();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; a null URL always returns false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Parks the action and index, then asks the user to open the system write-settings screen for
     * this app's package. OK launches it with REQUEST_WRITE_SETTINGS so onActivityResult can
     * resume the action; Cancel or dismissal clears the parked request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev459376.app855359"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * Second permission step, checking WRITE_EXTERNAL_STORAGE. When granted the action runs at
     * once and the parked request clears. Otherwise the request stays parked so
     * onRequestPermissionsResult can find the index, and the system prompt is shown, after an
     * explanation dialog when the platform says one is due. An unknown type with the permission
     * granted runs nothing.
     */
    private void setRingtoneWithPermission(int type, int index) {
        boolean hasPermission;

        pendingPermissionType = type;
        pendingPermissionIndex = index;
        hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (hasPermission) {
            switch (type) {
                case ID_SET_AS_RINGTONE:
                    setAsRingtoneOrSound(index, RINGTONE_TYPE_RINGTONE);
                    break;
                case ID_SET_AS_NOTIFICATION:
                    setAsRingtoneOrSound(index, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case ID_SET_AS_ALARM:
                    setAsRingtoneOrSound(index, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        } else {
            // Explain why we are requesting the permission and
            // get confirmation from the user.
            boolean showPermissionRationale = false;
            showPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showPermissionRationale) {
                String message =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still equals type here, so the
                                        // request code matches a case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Podcast34651.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionType
                                                );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                );
            } else {
                // The ringtone type doubles as the request code
                ActivityCompat
                        .requestPermissions(
                                Podcast34651.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type
                        );
            }
        }
    }

    /**
     * Gives a newly loaded playlist to the service without losing its current track. A service
     * with no playlist simply receives it. If the service's list is the same object or equal field
     * by field, only the player state is copied. Otherwise the new list is used only if it matches
     * the service's, after its current index is pointed at the service's track; a non-matching
     * list leaves the service untouched.
     */
    private void applyPlaylistToService(Playlist listToApply) {
        if (audioService != null && listToApply != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                boolean playlistsAreSame = false;
                Playlist myPlaylist = playlist;
                // The instanceof test also fails for a null playlist, so a missing local list
                // never counts as the same.
                playlistsAreSame =
                        (servicePlaylist == myPlaylist) ||
                                ((myPlaylist instanceof Playlist)
                                        && (ObjectUtils.areEqual
                                        (servicePlaylist.name, (myPlaylist).name))
                                        && (ObjectUtils.areEqual
                                        (servicePlaylist.id, (myPlaylist).id))
                                        && (ObjectUtils.areEqual
                                        (servicePlaylist.type, (myPlaylist).type))
                                        && (ObjectUtils.areEqual
                                        (servicePlaylist.folder, (myPlaylist).folder))
                                        && (ObjectUtils.areEqual
                                        (servicePlaylist.shuffleMode, (myPlaylist).shuffleMode))
                                        && (ObjectUtils.areEqual
                                        (servicePlaylist.author, (myPlaylist).author))
                                        && (ObjectUtils.areEqual
                                        (servicePlaylist.repeatMode, (myPlaylist).repeatMode))
                                        && (ObjectUtils.areEqual
                                        (servicePlaylist.timestamp, (myPlaylist).timestamp))
                                        && (ObjectUtils.areEqual
                                        (servicePlaylist.items, (myPlaylist).items))
                                        && (ObjectUtils.areEqual
                                        (servicePlaylist.title, (myPlaylist).title)));
                if (!playlistsAreSame) {
                    boolean usePlaylistNow = servicePlaylist.matches(listToApply);
                    if (usePlaylistNow) {

                        // Keep the service's current track if it's the same track
                        // (so that we don't start over at the beginning)
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        // For example a playing item moved from index 4 to 5 in the new list fails
                        // the index test, is found by equality or by URI, and ends with index 5.
                        // An index of -1 leaves the new list's current index as it was.
                        boolean nowPlayingSameTrack =
                                trackIndex != -1 &&
                                AudioItem.areSameTrack(
                                        servicePlaylist.getItem(trackIndex),
                                        audioService.getCurrentItem()
                                );
                        if (!nowPlayingSameTrack) {
                            AudioItem item = audioService.getCurrentItem();
                            trackIndex = -1;
                            if (item != null) {
                                if (listToApply.items != null && item != null) {
                                    int n = listToApply.items.size();
                                    for (int i = 0; i < n; ++i) {
                                        AudioItem possibleItem = listToApply.items.get(i);
                                        if (item.equals(possibleItem)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                                // If we didn't find the track in the playlist, then find the match by
                                // filename and use that for the new playlist.
                                if (trackIndex == -1) {
                                    String trackName = item.uri;
                                    trackIndex = listToApply.indexOf(trackName);

                                }
                            }
                        }
                        // Set the selected track in the app's playing playlist
                        if (listToApply.isValidIndex(trackIndex)) {
                            listToApply.setCurrentIndex(trackIndex);
                        }
                    } else {
                        // Don't use the new list because it doesn't match the one
                        // in the service
                        return;
                    }
                }
                // The list takes the service's player state before it is handed over.
                listToApply.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(listToApply);
            audioService.playerType = 2;
        }
    }

    /**
     * Places the current playlist in the manager's loaded-playlist slot, then sends a SAVE request
     * naming Podcast34651_playlist.json.
     */
    private void savePlaylistFile() {
        // Save the current playlist to the user file
        Intent intent= new Intent(
                "com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.action.SAVE", null, this,
                Podcast34651_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev459376.app855359.PlaylistManager.extra.FILENAME",
                "Podcast34651_playlist.json");

        Podcast34651_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Looks up the time label on first use and caches it; the text is skipped when the layout has
     * no such view.
     */
    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    /**
     * Turns a lookup result into the dialog's text fields. Real metadata is recognised by an
     * identity comparison with StreamMetadata.empty(); anything else shows just the item title and
     * no stream section. Artist, album and year are always emptied, so those sections stay hidden,
     * and the description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String trackShoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lf = System.getProperty("line.separator");
            String itemTitle = item.title;
            String title = metadata.getSongTitle();
            // A non-empty song title is appended after two line separators, giving the item title,
            // a blank line, then the song.
            if (title.length() > 0) {
                itemTitle = itemTitle + lf + lf + metadata.getSongTitle();
            }
            trackInfoTitle = itemTitle;
            // A non-zero status reads as online and 0 as offline; listener counts, peak, maximum
            // and bitrate follow, one per line.
            trackShoutcast = getString(
                    metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline
                            );
            trackShoutcast += lf;
            trackShoutcast += getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners);
            trackShoutcast += lf;
            trackShoutcast += getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners);
            trackShoutcast += lf;
            trackShoutcast += getString(
                    R.string.metadata_max_listeners,
                    metadata.maxListeners);
            trackShoutcast += lf;
            trackShoutcast += getString(
                            R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackShoutcast = "";
        }
        trackInfoShoutcast = trackShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Registered for the ringtone-set and error broadcasts but takes no action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies results sent by Podcast34651_PlaylistManager through the local broadcast manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            if ("com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service if the service has none or the same one
                boolean serviceToOurPlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // These values, like serviceToOurPlaylist above, are computed before playlist is
                // replaced, so they describe the list that was on screen; the new list gets repeat
                // OFF and the old shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

                loadedPlaylist = Podcast34651_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Podcast34651.this.playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    applyPlaylistToService(playlist);
                    updateList();
                    savePlaylistFile();
                    // When the service had no list or the old one, it now receives the new object
                    // even if applyPlaylistToService declined it. The loaded list is then written
                    // back to file.
                    if (serviceToOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Problem loading the playlist - expand the base playlist instead
                expandPlaylist();
            } else if ("com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion mirrors loading but skips the file save, since expandPlaylist already
                // asked the manager to save afterwards, and ends the refresh indicator.
                boolean serviceToOurPlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

                loadedPlaylist = Podcast34651_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Podcast34651.this.playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    applyPlaylistToService(playlist);
                    updateList();
                    if (serviceToOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                hideRefreshIndicator();
            }
            else if ("com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name, and valueOf throws
                // IllegalArgumentException for any other string. Only expansion errors change the
                // screen, by hiding the refresh indicator.
                String statusName = intent.getStringExtra("com.mivorio.dev459376.app855359.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this playlist. State changes redraw
     * the list, position changes move the seek bar and time label, and errors become the status
     * text; now-playing and track-change broadcasts are received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = isPlayingThisPlaylist();
            if (!isPlaying) {
                // Not our playlist
                return;
            }
            if ("com.mivorio.dev459376.app855359.broadcast.STATE_CHANGED".equals(action)) {
                // Make sure the adapter updates
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev459376.app855359.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and shows the start time.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev459376.app855359.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormat.formatMillis(seekPosition);
                    showCurrentTime(time);
                }
            } else if ("com.mivorio.dev459376.app855359.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev459376.app855359.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev459376.app855359.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Status changes redraw the list, while DOWNLOADED and ALREADY_IN_CACHE are ignored. A
     * deletion shows a toast only when its URI is in this playlist. Loading either of the two
     * cache files used here starts a new sync and a redraw, and a non-empty error message appears
     * as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app855359.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update the item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.mivorio.dev459376.app855359.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev459376.app855359.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                if ("com.mivorio.dev459376.app855359.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        int cacheIndex = -1;
                        if (playlist != null) {
                            cacheIndex = playlist.indexOf(fromUri);
                            if (cacheIndex != -1) {
                                String message = getString(R.string.downloaded_file_deleted);
                                Toast.makeText(Podcast34651.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else if ("com.mivorio.dev459376.app855359.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILENAME");
                    if (fileName != null &&
                            (fileName.equals("audio_cache.dat") ||
                             fileName.equals("Podcast34651_cache.dat"))){
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("com.mivorio.dev459376.app855359.AudioCache.broadcast.CANCELLED".equals(action)) {
                } else if ("com.mivorio.dev459376.app855359.AudioCache.broadcast.ERROR".equals(action)) {
                    String message =
                            intent.getStringExtra("com.mivorio.dev459376.app855359.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                    {
                        Toast.makeText(Podcast34651.this,
                                message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on storage and with the service's playback state on a
     * background thread, returning whether anything changed. Each loop checks isCancelled so that
     * the cancel in onStop ends the pass early.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Object> {

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean dirty = false;
            Playlist trackList = playlist;
            // Snapshots: onStop and onDestroy may null the fields while this runs.
            AudioCacheService audioCacheService = Podcast34651.this.audioCacheService;
            AudioService audioService = Podcast34651.this.audioService;
            if (trackList != null && audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Storage counts as present when mounted read-write or read-only; when it is
                // absent no file can be found, so every saved record is marked not saved.
                boolean isSdPresent =
                        Environment.MEDIA_MOUNTED.equals(state)
                                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isNetworkOk = NetworkChecker.isAvailable();
                if (audioService != null) {
                    boolean isMatchingService =
                            trackList.matches(audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem serviceCurrentTrackItem = isMatchingService ?
                                    audioService.getCurrentItem() :
                                    AudioItem.empty();
                    String uri;
                    int n = trackList.size();
                    for (int index = 0; index < n && !isCancelled(); ++index) {
                        AudioItem item = trackList.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        boolean isCurrentTrack = item.isSameItem(serviceCurrentTrackItem);

                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem =
                                    audioCacheService.getItem(uri);
                            // A missing file turns a saved record into an unsaved one and counts
                            // as a change.
                            if (cacheItem.saved) {
                                // Saved file: if it is missing, mark it as not saved
                                boolean foundFile = isSdPresent && isFileCached(cacheItem.fileName);
                                if (!foundFile) {
                                    audioCacheService.setSaved(uri, false);
                                    dirty = true;
                                }
                            } else {
                                CacheItem.CacheState fileCacheState = cacheItem.state;
                                // A DOWNLOADED but unsaved record becomes saved when its file
                                // exists and resets to NONE otherwise; both outcomes count as a
                                // change.
                                if (fileCacheState == CacheItem.CacheState.DOWNLOADED) {
                                    // Non-saved file detected.
                                    boolean foundFile = isSdPresent &&
                                            isFileCached(cacheItem.fileName);
                                    if (foundFile) {
                                        // Mark it as saved
                                        audioCacheService.setSaved(uri, true);
                                    } else {
                                        // Mark it as not downloaded if it's not
                                        // there (so that it can be
                                        // redownloaded)...
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                            CacheItem.CacheState currentCacheState =
                                    cacheItem.state;
                            // Queued remote, non-live items start downloading once the network is
                            // available; without network they stay queued for a later pass.
                            if
                                (isNetworkOk && currentCacheState == CacheItem.CacheState.QUEUED) {
                                if (item != null && item.isRemote() &&
                                        !item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                            } else if (
                                    (currentCacheState == CacheItem.CacheState.PLAYING ||
                                            currentCacheState == CacheItem.CacheState.STREAMING)) {
                                // A record left as PLAYING or STREAMING for anything other than
                                // the service's current track of this playlist becomes STOPPED.
                                if (
                                        !isMatchingService ||
                                        !isCurrentTrack

                                        ) {
                                    audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                        }
                        // The current track's record then follows the player: STREAMING or PLAYING
                        // while playing, chosen by isStreaming, and PAUSED while paused; other
                        // player states leave it alone. This runs even when hasItem was false for
                        // the URI.
                        if (isMatchingService) {
                            if (isCurrentTrack) {
                                CacheItem.CacheState cacheState = null;
                                boolean setCacheState = false;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    setCacheState = true;
                                } else if
                                        (audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                    setCacheState = true;
                                }
                                if (setCacheState) {
                                    audioCacheService.setStatus(uri, cacheState);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only check the cached files
                    int n = trackList.size();
                    // Only the file checks run here; an item whose file is found, or that is not
                    // DOWNLOADED, moves on without marking a change.
                    for (int index = 0; index < n && !isCancelled(); ++index) {
                        AudioItem item = trackList.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem =
                                    audioCacheService.getItem(uri);
                            if (cacheItem.saved) {
                                boolean foundFile = isSdPresent && isFileCached(cacheItem.fileName);
                                if (foundFile) {
                                    continue;
                                }
                                audioCacheService.setSaved(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean foundFile = isSdPresent && isFileCached(cacheItem.fileName);
                                if (foundFile) {
                                    audioCacheService.setSaved(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            dirty = true;
                        }
                    }
                }
            }
            // Boxes the flag for onPostExecute.
            return new Boolean(dirty);
        }

        /**
         * Nothing is undone on cancel; changes already made stay in the cache service.
         */
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed a record and was not cancelled.
         */
        protected final void onPostExecute(Object result) {
            boolean dirty = ((Boolean) result).booleanValue();
            if (!isCancelled() && dirty) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
