/*
 * Checks the list screen's playlist manager through the local broadcasts it sends while loading,
 * expanding and saving its playlist file, together with the rows the list then shows. A receiver
 * registered in setUp turns each broadcast into a short string: the action without PREFIX, plus
 * any status. Tests can then compare whole sequences. Each test prepares the file beforehand
 * (absent, fresh, older than a day or truncated) and launches the screen until a given broadcast
 * arrives. tearDown destroys the screen and unregisters the receiver so neither carries into the
 * next test.
 */
package com.mivorio.dev459376.app855359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * The list screen's playlist file: expanded from the resource arrays and saved on the first
 * launch, loaded while fresh, expanded again when stale, broken or refreshed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every action the manager sends starts with this prefix, which the receiver strips.
     */
    private static final String PREFIX = "com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.broadcast.";
    private static final String FILE = "Podcast34651_playlist.json";
    /**
     * The titles the resource arrays expand to, in playlist order; the last is the live stream.
     */
    private static final List<String> ARRAY_TITLES = Arrays.asList(
            "Episode 1: Getting started", "Episode 2: Listener questions", "Episode 3: Welcome", "Live radio");

    private final SystemDriver system = new SystemDriver();
    /**
     * Broadcasts in arrival order. For example, an action of PREFIX plus PLAYLIST_NOT_LOADED
     * carrying the status NOT_FOUND is stored as "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private final List<String> broadcasts = new ArrayList<>();
    private File file;
    private ActivityController<Podcast34651> controller;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String status = intent.getStringExtra("com.mivorio.dev459376.app855359.PlaylistManager.extra.STATUS");
            broadcasts.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() {
        file = system.app.getFileStreamPath(FILE);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + b);
        }
        // An intent filter matches only if every category of the intent is in it. DEFAULT is added
        // so broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(receiver, filter);
    }

    /** The broadcast manager outlives the test: leave no receiver behind. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(system.app).unregisterReceiver(receiver);
    }

    /** The titles the list's rows show. */
    private static List<String> rows(Podcast34651 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is measured and laid out so the RecyclerView creates its row views. Only
        // laid-out rows are children, and they are read here in order.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.episode_title)).getText().toString());
        }
        return titles;
    }

    private Podcast34651 launchUntil(String broadcast) {
        controller = Robolectric.buildActivity(Podcast34651.class).setup();
        Podcast34651 activity = controller.get();
        // Waits up to 20 s for the named broadcast, printing every broadcast so far if it never
        // comes. It then waits 200 ms more so the list can redraw.
        assertTrue(broadcasts.toString(), system.runUntil(() -> broadcasts.contains(broadcast), 20000));
        system.runUntil(() -> false, 200);
        return activity;
    }

    /** A saved playlist of one episode, built at the given time. */
    private void writeFile(long timestamp) throws Exception {
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(system.app);
        pb.name = "Podcast34651/podcast_playlist_855359_459376_34651";
        // The manager judges freshness by this timestamp. The tests use one hour ago for a file
        // that gets loaded and 25 hours ago for one that gets expanded again.
        pb.timestamp = timestamp;
        AudioItem.AudioItemBuilder ib = new AudioItem.AudioItemBuilder();
        ib.uri = "http://localhost:18734/episode1.mp3";
        ib.title = "Saved episode";
        pb.items = new ArrayList<>(Arrays.asList(ib.build()));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            new Playlist.PlaylistFile(pb.build()).write(out);
        }
    }

    @Test
    public void firstLaunchExpandsTheArraysAndSavesTheFile() throws Exception {
        Podcast34651 activity = launchUntil("PLAYLIST_SAVED");
        // With no file, the manager reports NOT_FOUND, expands the arrays and then saves, in that
        // order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(ARRAY_TITLES, rows(activity));
        assertTrue(file.exists());

        // The saved file holds the expanded playlist, built just now
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(system.app, FILE);
        // The file is read back directly to check that it holds the four expanded items. Item 2
        // keeps the relative uri "episode3.mp3" from the arrays.
        Playlist playlist = new Playlist(saved, system.app, (byte) 0);
        assertEquals(4, playlist.size());
        assertEquals("episode3.mp3", playlist.getItem(2).uri);
        // A timestamp less than 60 s old shows the file was built during this launch.
        assertTrue(System.currentTimeMillis() - saved.timestamp < 60000);
    }

    @Test
    public void aPlayWaitingOnTheFirstLaunchPlaysFromTheExpandedPlaylist() throws Exception {
        AudioService audio = system.service(AudioService.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(system.app);
        pb.name = "Podcast34651/podcast_playlist_855359_459376_34651";
        pb.items = new ArrayList<>();
        // The play request is sent before the screen exists, for a playlist that has only a name
        // and no items. The service waits for the expansion, then plays index 2 under its expanded
        // title.
        Podcast34651.buildPlayPendingIntent(system.app, pb.build(), 2, ARRAY_TITLES.get(2), 7).send();
        launchUntil("PLAYLIST_EXPANDED");
        assertTrue(system.runUntil(() -> audio.isPlaying(), 20000));
        assertEquals(2, audio.currentTrackIndex);
        assertEquals(ARRAY_TITLES.get(2), audio.getCurrentItem().title);
    }

    @Test
    public void nextLaunchLoadsTheSavedFile() throws Exception {
        writeFile(System.currentTimeMillis() - 60 * 60 * 1000L);
        Podcast34651 activity = launchUntil("PLAYLIST_SAVED");
        // A fresh file is loaded rather than expanded and then saved again. Its single item
        // becomes the only row.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("Saved episode"), rows(activity));
        // readStatus reports SAVED once the loaded file has been written back.
        assertEquals(PlaylistStatus.SAVED, Podcast34651_PlaylistManager.readStatus(activity));
    }

    @Test
    public void aFileOlderThanADayIsExpandedAgain() throws Exception {
        writeFile(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Podcast34651 activity = launchUntil("PLAYLIST_SAVED");
        // A 25-hour-old file is refused as STALE. The arrays are expanded instead, and the
        // rewritten file carries a new timestamp.
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(0));
        assertEquals(ARRAY_TITLES, rows(activity));
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(system.app, FILE);
        assertTrue(System.currentTimeMillis() - saved.timestamp < 60000);
    }

    @Test
    public void aBrokenFileIsReportedAndTheListStillWorks() throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds only the start of a JSON object, so loading fails with ERROR_LOADING
            // and the arrays are expanded instead.
            out.write("{\"timestamp\": ".getBytes("UTF-8"));
        }
        Podcast34651 activity = launchUntil("PLAYLIST_SAVED");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", broadcasts.get(0));
        assertEquals(ARRAY_TITLES, rows(activity));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        writeFile(System.currentTimeMillis());
        Podcast34651 activity = launchUntil("PLAYLIST_SAVED");
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The broadcasts from the launch are cleared so the wait below sees only the refresh's own
        // save.
        broadcasts.clear();

        activity.onOptionsItemSelected(refresh);
        // While refreshing, the item's action view is a ProgressBar. It is removed once the new
        // playlist is saved, and the rows then show the array titles in place of the saved
        // episode.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(system.runUntil(() -> broadcasts.contains("PLAYLIST_SAVED"), 20000));
        assertEquals(null, refresh.getActionView());
        assertEquals(ARRAY_TITLES, rows(activity));
    }
}
