/*
 * Robolectric tests of the episode list screen against the real AudioService. launch waits until
 * both the list's adapter and the service's playlist hold the expected number of episodes. Rows
 * and long-press dialogs are read back as text, and every action is followed by a short looper run
 * so its effects land before the assertions. A create listener collects each ShadowMediaPlayer, so
 * the data source of the newest player tells which URI or file is playing. Without a playlist file
 * the list shows four episodes; one test writes its own two-episode playlist first.
 */
package com.mivorio.dev459376.app855359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import podcasthost.PodcastHost;

/** The episode list: rows, tap, long press menus, share, controls and modes. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final SystemDriver system = new SystemDriver();
    /**
     * Filled by the create listener; source() reads the newest entry.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService audio;

    @Before
    public void setUp() {
        PlaybackTest.forgetCaches();
        // Set up before the service is obtained, so every player it creates is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        audio = system.service(AudioService.class);
    }

    @After
    public void tearDown() {
        PlaybackTest.forgetCaches();
    }

    private Podcast34651 launch(int episodes) {
        Podcast34651 activity = Robolectric.buildActivity(Podcast34651.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Both must reach the count: the rows come from the adapter, playback from the service's
        // playlist.
        assertTrue(system.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == episodes
                && audio.getPlaylist() != null && audio.getPlaylist().size() == episodes, 20000));
        return activity;
    }

    /** A row as "title | date | state". */
    private static String rowText(Podcast34651 activity, int index) {
        View row = PlaybackTest.row(activity, index);
        return text(row, R.id.episode_title) + " | " + text(row, R.id.episode_date) + " | "
                + text(row, R.id.episode_state);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and returns the entries of the context menu it shows. */
    private static List<String> longPress(Podcast34651 activity, int index) {
        assertTrue(PlaybackTest.row(activity, index).performLongClick());
        // The long press shows its menu as an AlertDialog whose list holds the entries.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void choose(Podcast34651 activity, int index, String entry) {
        int position = longPress(activity, index).indexOf(entry);
        assertTrue(entry, position >= 0);
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs the entry's view, so the adapter builds it for this position.
        entries.performItemClick(entries.getAdapter().getView(position, null, entries), position, position);
        // A condition that is never true makes runUntil simply run the looper for 100 ms; its
        // false result is ignored.
        system.runUntil(() -> false, 100);
    }

    private void click(Podcast34651 activity, int id) {
        activity.findViewById(id).performClick();
        system.runUntil(() -> false, 100);
    }

    private boolean menu(Podcast34651 activity, int id) {
        // Options are taken from the toolbar's menu and passed to onOptionsItemSelected directly;
        // its return value tells whether the screen handled the id.
        boolean handled = activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
        system.runUntil(() -> false, 100);
        return handled;
    }

    private String sharedText(Podcast34651 activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String source() {
        // The most recently created player's data source, as text for comparison.
        return players.get(players.size() - 1).getDataSource().toString();
    }

    @Test
    public void everyEpisodeShowsItsTitleDateAndState() throws Exception {
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(system.app);
        pb.name = "Podcast34651/podcast_playlist_855359_459376_34651";
        pb.timestamp = System.currentTimeMillis();
        pb.items = new ArrayList<>();
        // Two date styles, one with weekday, time and zone and one with year, month and day only,
        // end up in the same short form on the rows.
        String[][] episodes = {{PlaybackTest.EP1, "First", "Tue, 01 Dec 2026 10:00:00 +0000"}, {PlaybackTest.EP2, "Second", "2026-11-20"}};
        for (String[] episode : episodes) {
            AudioItem.AudioItemBuilder ib = new AudioItem.AudioItemBuilder();
            ib.uri = episode[0];
            ib.title = episode[1];
            ib.pubDate = episode[2];
            pb.items.add(ib.build());
        }
        // Written before launch, so the list shows these two episodes instead of four.
        File file = new File(system.app.getFilesDir(), "Podcast34651_playlist.json");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            new Playlist.PlaylistFile(pb.build()).write(out);
        }
        Podcast34651 activity = launch(2);
        // The state column stays empty while the cache has no status for the episode.
        assertEquals("First | Dec 1, 2026 | ", rowText(activity, 0));
        assertEquals("Second | Nov 20, 2026 | ", rowText(activity, 1));

        // Setting a status on the service is enough for the row to change once the looper has run.
        system.service(AudioCacheService.class).setStatus(PlaybackTest.EP2, CacheItem.CacheState.CANCELLED);
        system.runUntil(() -> false, 100);
        assertEquals("Second | Nov 20, 2026 | Cancelled", rowText(activity, 1));
    }

    @Test
    public void aTapOpensTheEpisodeScreenOnThatEpisode() {
        Podcast34651 activity = launch(4);
        PlaybackTest.row(activity, 2).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast34651_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast34651_Episode episode = Robolectric.buildActivity(Podcast34651_Episode.class, intent).setup().get();
        assertEquals("Episode 3: Welcome", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aLongPressOffersWhatFitsTheEpisodeAndEachEntryActsOnThePlayer() {
        Podcast34651 activity = launch(4);
        // Row 0 offers download choices while rows 2 and 3 offer only Play, so the entries depend
        // on the episode.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Track info", "Share"),
                longPress(activity, 0));
        assertEquals(Arrays.asList("Play", "Track info", "Share"), longPress(activity, 2));
        assertEquals(Arrays.asList("Play", "Track info", "Share"), longPress(activity, 3));

        choose(activity, 1, "Stream");
        assertTrue(system.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1, 5000));
        assertEquals(DataSource.toDataSource(PlaybackTest.EP2).toString(), source());
        // Moves the clock 3 s into playback, so that Rewind later has a position to bring back
        // under one second.
        system.advance(3000);
        // The playing row swaps its start choices for player controls but keeps Download.
        assertEquals(Arrays.asList("Download", "Pause", "Stop", "Rewind", "Track info", "Share"),
                longPress(activity, 1));

        choose(activity, 1, "Rewind");
        assertTrue(audio.getCurrentPosition() < 1000);
        choose(activity, 1, "Pause");
        assertTrue(audio.isPaused());
        choose(activity, 1, "Stop");
        assertTrue(audio.isStopped());

        choose(activity, 3, "Play");
        assertTrue(system.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 3, 5000));
        // Row 3's source is the PlaybackTest.LIVE URI.
        assertEquals(DataSource.toDataSource(PlaybackTest.LIVE).toString(), source());
    }

    @Test
    public void downloadAndPlayThenDeleteFromTheContextMenu() throws Exception {
        // Downloads need mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = temp.newFolder("host");
        Files.write(new File(folder, "episode2.mp3").toPath(), new byte[4096]);
        // Stopped in finally, so a failed assertion does not leave the port taken.
        PodcastHost host = PodcastHost.start(18734, folder);
        try {
            Podcast34651 activity = launch(4);
            AudioCacheService cache = system.service(AudioCacheService.class);
            choose(activity, 1, "Download and play");
            assertTrue(system.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1, 20000));
            // By the time playback runs, the download has finished.
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(PlaybackTest.EP2));
            File downloaded = new File(cache.getFilePath(PlaybackTest.EP2));
            assertTrue(downloaded.exists());
            // The player reads the local file, not the episode's URI.
            assertEquals(DataSource.toDataSource(downloaded.getPath()).toString(), source());

            menu(activity, R.id.stop);
            assertTrue(audio.isStopped());
            // With the file cached, the menu offers Delete download.
            assertTrue(longPress(activity, 1).contains("Delete download"));
            choose(activity, 1, "Delete download");
            assertTrue(system.runUntil(() -> !downloaded.exists(), 5000));
            // Runs the looper a little longer so the toast posted after the deletion is shown.
            system.runUntil(() -> false, 200);
            assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        } finally {
            host.stop();
        }
    }

    @Test
    public void shareSendsTheListeningToText() {
        Podcast34651 activity = launch(4);
        menu(activity, R.id.share);
        // The shared text is "Listening to", the title and the URI; with nothing playing, the
        // toolbar's Share uses the first episode.
        assertEquals("Listening to Episode 1: Getting started " + PlaybackTest.EP1, sharedText(activity));

        choose(activity, 2, "Share");
        // Row 2's URI is a bare relative name and is copied as it is.
        assertEquals("Listening to Episode 3: Welcome episode3.mp3", sharedText(activity));

        choose(activity, 1, "Stream");
        assertTrue(system.runUntil(() -> audio.isPlaying(), 5000));
        menu(activity, R.id.share);
        // Once row 1 plays, the toolbar's Share names that episode instead.
        assertEquals("Listening to Episode 2: Listener questions " + PlaybackTest.EP2, sharedText(activity));
    }

    @Test
    public void repeatAndShuffleButtonsAndMenusSetThePlayersModes() {
        Podcast34651 activity = launch(4);
        Playlist played = audio.getPlaylist();

        // Each click of the repeat indicator moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
        // with a toast naming the new mode.
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, played.repeatMode);
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, played.repeatMode);
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, played.repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, played.repeatMode);
        // The menu's choice is also saved in preferences under the mode's name.
        assertEquals("ALL_TRACKS", system.app.getSharedPreferences(
                "com.mivorio.dev459376.app855359.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Both shuffle menu entries report themselves handled.
        assertTrue(menu(activity, R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertTrue(menu(activity, R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        Podcast34651 activity = launch(4);
        choose(activity, 1, "Stream");
        assertTrue(system.runUntil(() -> audio.isPlaying(), 5000));
        menu(activity, R.id.goto_current_track);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast34651_Episode.class.getName(), intent.getComponent().getClassName());
        // The intent carries the playing track's index, 1.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        // Opening the screen leaves playback running.
        assertFalse(audio.isStopped());
    }

    @Test
    public void timesAndSizesAreFormattedForTheScreens() {
        // Milliseconds are cut to whole seconds: 999 ms shows as 0:00.
        assertEquals("0:00", TimeFormat.formatMillis(999));
        assertEquals("1:05", TimeFormat.formatMillis(65_000));
        assertEquals("59:59", TimeFormat.formatSeconds(3599));
        // 3599 s has no hour field, while 3607 s has one, with the minutes padded to two digits.
        assertEquals("1:00:07", TimeFormat.formatSeconds(3607));
        // Sizes use units of 1000: 2048 bytes is 2.05 kB and 1,000,000 bytes is 1.00 MB.
        assertEquals("Downloading 2.05 kB of 1.00 MB", TimeFormat.formatBytes(system.app, 2048, 1_000_000,
                system.app.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals("Downloading 2.05 kB", TimeFormat.formatBytes(system.app, 2048,
                system.app.getString(R.string.downloading_x_bytesize)));
        // Progress and total share one scale that fits an int even for files over 2 GB
        assertEquals(2, TimeFormat.toProgressValue(2048));
        // 4 GiB is 4,294,967,296 bytes, past the int range; divided by 1024 it becomes 4,194,304.
        assertEquals(4 * 1024 * 1024, TimeFormat.toProgressValue(4L << 30));
    }
}
