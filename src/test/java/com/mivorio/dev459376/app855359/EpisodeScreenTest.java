/*
 * Drives the single-episode screen under Robolectric against the real AudioService, checking what
 * its buttons, seek bar, toolbar and context menus do to playback and to the text the screen
 * shows. Every test starts from a service that already holds the four-track playlist, because
 * setUp launches the list screen first and waits for it. The create listener records each player
 * the service makes, so the last entry of players is the one whose data source a test checks. The
 * download tests start a local PodcastHost on the port the episode URLs name, and tearDown stops
 * it.
 */
package com.mivorio.dev459376.app855359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import podcasthost.PodcastHost;

/** Playback from the episode screen: its buttons, seek bar, menus, saved position and downloads. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    private final SystemDriver system = new SystemDriver();
    /**
     * Filled by the ShadowMediaPlayer create listener in creation order. Tests read the last entry
     * to see which source the service opened most recently.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService audio;
    /**
     * Only the download tests start a host. When one is set, tearDown stops it so the port is free
     * for the next test.
     */
    private PodcastHost host;

    @Before
    public void setUp() {
        // Cache maps sit in a static registry that outlives a single test, so they are emptied
        // both before and after each test.
        PlaybackTest.forgetCaches();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        audio = system.service(AudioService.class);
        // The episode screen works on the playlist the service already holds. The list screen is
        // therefore launched first, and the test waits up to 20 s for all four tracks to reach the
        // service.
        Robolectric.buildActivity(Podcast34651.class).setup();
        assertTrue(system.runUntil(() -> audio.getPlaylist() != null && audio.getPlaylist().size() == 4, 20000));
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        PlaybackTest.forgetCaches();
    }

    /**
     * Opens the episode screen for a playlist index passed as the TRACK_INDEX extra, then runs the
     * clock for 200 ms. The condition never holds, so runUntil waits out the whole span and lets
     * queued work settle.
     */
    private ActivityController<Podcast34651_Episode> open(int track) {
        Intent intent = new Intent(system.app, Podcast34651_Episode.class).putExtra("TRACK_INDEX", track);
        ActivityController<Podcast34651_Episode> controller = Robolectric.buildActivity(Podcast34651_Episode.class, intent).setup();
        system.runUntil(() -> false, 200);
        return controller;
    }

    private void click(Podcast34651_Episode activity, int id) {
        activity.findViewById(id).performClick();
        // Gives the click 100 ms to reach the service and for the screen to redraw before the
        // caller asserts.
        system.runUntil(() -> false, 100);
    }

    private void menu(Podcast34651_Episode activity, int id) {
        // Items are taken from the toolbar's menu and handed to onOptionsItemSelected, the same
        // path a tap on the toolbar takes.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
        system.runUntil(() -> false, 100);
    }

    private static String text(Podcast34651_Episode activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Podcast34651_Episode activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playPauseSeekRewindAndStopChangeWhatTheScreenShows() {
        Podcast34651_Episode activity = open(0).get();
        assertEquals("Episode 1: Getting started", text(activity, R.id.title_text));
        assertEquals("1 of 4", text(activity, R.id.track_text));

        click(activity, R.id.play);
        assertTrue(system.runUntil(() -> audio.isPlaying(), 5000));
        assertEquals(DataSource.toDataSource(PlaybackTest.EP1).toString(), players.get(players.size() - 1).getDataSource().toString());
        assertEquals("Streaming", text(activity, R.id.status_text));
        assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
        // 5500 ms of playback shows as "0:05", so the current time is in whole seconds, rounded
        // down. The "2:00" total is the episode's length.
        system.advance(5500);
        assertEquals("0:05", text(activity, R.id.time_current));
        assertEquals("2:00", text(activity, R.id.time_total));

        // Dragging the seek bar seeks the player
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would. Once the player
        // has seeked, 30000 ms shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        system.advance(10);
        assertTrue("" + audio.getCurrentPosition(), audio.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(activity, R.id.time_current));

        // Pause: the play button comes back and the time blinks
        click(activity, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(activity, R.id.status_text));
        assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
        // 600 ms after the pause the current time is hidden, which is how the paused time blinks.
        system.advance(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Rewind from the toolbar moves both the player and the seek bar back to 0 while paused.
        menu(activity, R.id.rewind);
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, seekBar.getProgress());

        menu(activity, R.id.stop);
        assertTrue(audio.isStopped());
        // Stopping clears the status text entirely and resets the current time to "0:00".
        assertEquals("", text(activity, R.id.status_text));
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void thePositionIsRestoredOnReturnAndPlayResumesFromIt() {
        ActivityController<Podcast34651_Episode> first = open(1);
        click(first.get(), R.id.play);
        assertTrue(system.runUntil(() -> audio.isPlaying(), 5000));
        // About 7 s of track index 1 is played before the pause. The extra click waits add a
        // little, so the saved position lands between 7000 and 8000 ms.
        system.advance(7000);
        click(first.get(), R.id.pause);
        first.pause().stop().destroy();
        // The service is stopped through its stop action after the screen is destroyed. The
        // reopened screen can then only learn the position from what was saved.
        system.app.startService(new Intent(audio.getStopAction(), null, system.app, AudioService.class));
        assertTrue(system.runUntil(() -> audio.isStopped(), 5000));

        Podcast34651_Episode activity = open(1).get();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue("" + seekBar.getProgress(), seekBar.getProgress() >= 7000 && seekBar.getProgress() < 8000);
        assertEquals("0:07", text(activity, R.id.time_current));

        click(activity, R.id.play);
        assertTrue(system.runUntil(() -> audio.isPlaying(), 5000));
        assertTrue(audio.getCurrentPosition() >= 7000);
    }

    @Test
    public void playAndPausePlayTheAssetEpisodeAndTheLiveStreamDirectly() {
        // Index 2 is the asset episode and index 3 the live stream, and only the stream reports
        // isStreaming. The loop variable is copied to an effectively final local so the lambda can
        // read it.
        for (int track = 2; track <= 3; track++) {
            int index = track;
            Podcast34651_Episode activity = open(track).get();
            click(activity, R.id.play);
            assertTrue(system.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == index, 5000));
            assertEquals(track == 3, audio.isStreaming());
            click(activity, R.id.pause);
            assertTrue(audio.isPaused());
        }
        // After the loop, the newest player was opened for the live stream, and its data source is
        // the LIVE URL itself.
        assertEquals(DataSource.toDataSource(PlaybackTest.LIVE).toString(), players.get(players.size() - 1).getDataSource().toString());
    }

    /**
     * Waits up to 20 s for the download and for playback. It then checks that the player was given
     * the cache service's local file for the URI, that this file is not empty, and that the
     * service reports playing the cached copy at the expected index.
     */
    private void assertPlaysTheDownloadedFile(int track, String uri) {
        assertTrue(system.runUntil(() -> audio.isPlaying(), 20000));
        String path = system.service(AudioCacheService.class).getFilePath(uri);
        assertTrue(new File(path).length() > 0);
        assertEquals(DataSource.toDataSource(path).toString(), players.get(players.size() - 1).getDataSource().toString());
        assertTrue(audio.isPlayingCached());
        assertEquals(track, audio.currentTrackIndex);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileWhenTheDownloadEnds() throws Exception {
        // The host serves the episode folder on port 18734, the port in the PlaybackTest URLs, so
        // the download requests reach it.
        host = PodcastHost.start(18734, StartApp.episodeFolder(system));
        Podcast34651_Episode activity = open(1).get();
        // Choosing this context entry does not start playback at once. The service stays stopped
        // until the download ends, and only then plays the file.
        activity.onContextItemSelected(new RoboMenuItem(11));
        assertTrue(audio.isStopped());

        assertPlaysTheDownloadedFile(1, PlaybackTest.EP2);
        assertEquals("Downloaded", text(activity, R.id.status_text));
    }

    @Test
    public void withTheDownloadSettingPlayDownloadsFirstThenPlays() throws Exception {
        // The play-mode setting is committed synchronously so the screen sees it at once. External
        // storage is also reported as mounted.
        PreferenceManager.getDefaultSharedPreferences(system.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = PodcastHost.start(18734, StartApp.episodeFolder(system));
        Podcast34651_Episode activity = open(0).get();
        click(activity, R.id.play);
        // With the download setting, play leaves the service stopped while the file is fetched.
        assertTrue(audio.isStopped());

        assertPlaysTheDownloadedFile(0, PlaybackTest.EP1);
    }

    @Test
    public void aDownloadEndingWhileAnotherTrackPlaysKeepsItsOwnPosition() throws Exception {
        host = PodcastHost.start(18734, StartApp.episodeFolder(system));
        AudioCacheService cache = system.service(AudioCacheService.class);
        // Track index 2 plays for about 7 s before a download of index 1 is started from a second
        // episode screen.
        click(open(2).get(), R.id.play);
        assertTrue(system.runUntil(() -> audio.isPlaying(), 5000));
        system.advance(7000);

        menu(open(1).get(), R.id.download);
        // Once EP2 is downloaded, the playing track must still be at 7 s or later, and the cache
        // must report a progress of 0 for EP2. This shows the finished download left the other
        // track's position alone.
        assertTrue(system.runUntil(() -> cache.getStatus(PlaybackTest.EP2) == CacheItem.CacheState.DOWNLOADED, 20000));
        assertTrue(audio.getCurrentPosition() >= 7000);
        assertEquals(0, cache.getProgress(PlaybackTest.EP2));
    }

    @Test
    public void aSourceThatFailsShowsTheError() {
        // EP2 is made to fail when played.
        system.unplayable(PlaybackTest.EP2);
        Podcast34651_Episode activity = open(1).get();
        click(activity, R.id.play);

        // A failed source leaves the service stopped, shows "Error" and brings the play button
        // back.
        assertTrue(audio.isStopped());
        assertEquals("Error", text(activity, R.id.status_text));
        assertTrue(shown(activity, R.id.play));
    }

    /** The entries of the play button's context menu, by their titles. */
    private static List<String> contextMenu(Podcast34651_Episode activity) {
        // ContextMenuBuilder is the platform's context-menu implementation. createContextMenu asks
        // the play button to fill it, as a long press would, and the titles are then read in menu
        // order.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.findViewById(R.id.play).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void theContextMenuOffersWhatFitsTheEpisodeAndStreamPlaysIt() {
        Podcast34651_Episode activity = open(0).get();
        List<String> idle = contextMenu(activity);
        // While idle, the menu offers exactly these three entries, in this order.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), idle);

        activity.onContextItemSelected(new RoboMenuItem(14));
        assertTrue(system.runUntil(() -> audio.isPlaying(), 5000));
        // After 2 s of playback the menu is built again. It must now drop Stream and offer Pause,
        // Stop and Rewind.
        system.advance(2000);
        List<String> playing = contextMenu(activity);
        assertFalse(playing.contains("Stream"));
        assertTrue(playing.contains("Pause") && playing.contains("Stop") && playing.contains("Rewind"));

        activity.onContextItemSelected(new RoboMenuItem(17));
        assertTrue(system.runUntil(() -> audio.isStopped(), 5000));
    }
}
