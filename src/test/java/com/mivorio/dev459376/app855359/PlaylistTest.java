/*
 * Checks Playlist moves, shuffle and DateParser directly, and drives Podcast34651_PlaylistManager
 * by calling onHandleIntent on a service built for each intent. After each call the main looper is
 * idled so the manager's local broadcasts reach the receiver registered in setUp. Tests read the
 * outcome from the newest collected broadcast and from the manager's static loaded playlist, which
 * SAVE writes out and LOAD fills. save() clears that playlist after writing so only LOAD can fill
 * it again. Every save goes to the same private file name, so each one overwrites the last.
 */
package com.mivorio.dev459376.app855359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * The playlist's rules: moving at the ends under each repeat mode, shuffle, dates, and the
 * playlist manager's staleness, cancel and error paths (its service driven directly).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Manager actions and broadcasts are this prefix plus "action." or "broadcast." and a name,
     * while extras use EXTRA. EXTRA's text differs (it has no Podcast34651 segment), so the two
     * are not interchangeable.
     */
    private static final String PREFIX = "com.mivorio.dev459376.app855359.Podcast34651.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev459376.app855359.PlaylistManager.extra.";
    /**
     * Sent as the FILENAME extra on every intent; the error test also deletes and overwrites this
     * file directly.
     */
    private static final String FILE = "Podcast34651_playlist.json";
    /**
     * One day in milliseconds, 86,400,000; the L suffix makes the multiplication long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Context context;
    /**
     * Every broadcast heard, in arrival order. It is never cleared, so assertions only look at the
     * newest entry through last().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        // Resetting the broadcast manager first leaves the receiver registered below as the only
        // one hearing this test.
        SystemDriver.freshBroadcasts();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // An intent matches only if the filter holds all of its categories, so the default
        // category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops this receiver from collecting a later test's broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Builds n items titled Episode 0 to Episode n-1 under the given timestamp; n of 0 gives an
     * empty playlist.
     */
    private static Playlist playlist(int n, long timestamp) {
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(null);
        pb.name = "Podcast34651/test";
        pb.timestamp = timestamp;
        pb.items = new ArrayList<>();
        for (int i = 0; i < n; ++i) {
            AudioItem.AudioItemBuilder ib = new AudioItem.AudioItemBuilder();
            ib.uri = "http://localhost:18734/episode" + i + ".mp3";
            ib.title = "Episode " + i;
            pb.items.add(ib.build());
        }
        return pb.build();
    }

    /** Runs one intent through a new playlist manager, as its worker thread would. */
    private Podcast34651_PlaylistManager run(Podcast34651_PlaylistManager manager, String action, long maxAge) {
        // A null manager means a new service instance; cancelStopsLoadingAndExpanding passes its
        // own so that an earlier CANCEL still applies.
        if (manager == null) {
            manager = Robolectric.buildService(Podcast34651_PlaylistManager.class).create().get();
        }
        Intent intent = new Intent(PREFIX + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // 0 is what SAVE and EXPAND send; for LOAD it means a file of any age is taken.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        manager.onHandleIntent(intent);
        // The manager's broadcasts only arrive once the main looper runs, so this must happen
        // before last() is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException if nothing has been heard yet.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Writes p with the SAVE action and checks it succeeded, then clears the static playlist so a
     * following LOAD is what refills it.
     */
    private void save(Playlist p) {
        Podcast34651_PlaylistManager.setLoadedPlaylist(p);
        run(null, "SAVE", 0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        Podcast34651_PlaylistManager.setLoadedPlaylist(null);
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist p = playlist(3, 0);
        assertEquals(0, p.getCurrentIndex());

        // OFF: stops at both ends
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        // With 3 items the index sits at 2, the last, and OFF refuses to go past it.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS: goes round both ways
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 2 of 3, next wraps to 0 and previous wraps back to 2.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK: a track that ended plays again; the user still moves on (and round)
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // TRACK_ENDED stays on index 2, while MANUAL moves on and wraps from 2 to 0.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // An empty playlist never moves
        Playlist empty = playlist(0, 0);
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
        assertNull(empty.getCurrentItem());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeItEnds() {
        Playlist p = playlist(6, 0);
        // Starting at 2 rather than 0 checks that the starting track counts as played.
        p.selectTrack(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        // Each move must land on an index not seen before; the loop ends when next returns false,
        // and by then all 6 indices must have been visited.
        while (p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(seen.add(p.getCurrentIndex()));
        }
        assertEquals(6, seen.size());
        // 6 is one past the last index of a 6-track list.
        assertFalse(p.selectTrack(6));
    }

    @Test
    public void datesParseFromRssAndIsoAndNullOtherwise() {
        long expected = 1055217600000L; // 2003-06-10 04:00:00 UTC
        assertEquals(expected, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        // 06:00 at +0200 is 04:00 UTC, the same instant.
        assertEquals(expected, DateParser.parse("Tue, 10 Jun 2003 06:00:00 +0200").getTime());
        assertEquals(expected, DateParser.parse("2003-06-10T04:00:00Z").getTime());
        // 00:00 at -04:00 is likewise 04:00 UTC.
        assertEquals(expected, DateParser.parse("2003-06-10T00:00:00.000-04:00").getTime());
        // Four hours before the expected instant is midnight UTC on that day, so a bare date is
        // read as midnight UTC.
        assertEquals(expected - 4 * 60 * 60 * 1000L, DateParser.parse("2003-06-10").getTime());
        assertNull(DateParser.parse("yesterday"));
        // Trailing text makes the whole string fail, not only its tail.
        assertNull(DateParser.parse("2003-06-10T04:00:00Z and more"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void aSavedFileIsFreshForItsMaxAgeThenStale() {
        long now = System.currentTimeMillis();
        // One minute short of a day old, so just inside the DAY limit.
        save(playlist(3, now - DAY + 60000));
        run(null, "LOAD", DAY);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        Playlist loaded = Podcast34651_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, loaded.size());
        assertEquals("Episode 2", loaded.getItem(2).title);
        assertEquals(PlaylistStatus.FRESH, Podcast34651_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // 25 hours old, and a timestamp in the future: stale
        for (long timestamp : new long[]{now - 25 * 60 * 60 * 1000L, now + 60000}) {
            save(playlist(3, timestamp));
            run(null, "LOAD", DAY);
            assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
            assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        }
        // A max age of 0 (the download-and-play load intent) takes any age
        run(null, "LOAD", 0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
    }

    @Test
    public void missingBrokenAndUnsavableFilesAreReported() throws Exception {
        // Deleting first gives NOT_FOUND whatever an earlier test left on disk.
        context.deleteFile(FILE);
        run(null, "LOAD", DAY);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Cut-off JSON: the file exists but cannot be parsed.
            out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        }
        run(null, "LOAD", DAY);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        // A failed load leaves no playlist behind.
        assertNull(Podcast34651_PlaylistManager.getLoadedPlaylist());

        // Nothing loaded: SAVE and EXPAND end in the error broadcast
        Podcast34651_PlaylistManager.setLoadedPlaylist(null);
        run(null, "SAVE", 0);
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
        run(null, "EXPAND", 0);
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        save(playlist(2, System.currentTimeMillis()));
        Podcast34651_PlaylistManager manager = Robolectric.buildService(Podcast34651_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, not onHandleIntent, and reaches the manager before
        // LOAD. Passing this same instance to run keeps the cancel in effect.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        run(manager, "LOAD", DAY);
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));

        // A cancelled expander builds nothing
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast34651/test", "Test");
        expander.cancel();
        String[] one = {"x"};
        // The four arrays are parallel, one entry per track; once cancelled, build returns null.
        assertNull(expander.addTracks(new String[]{"a.mp3"}, one, one, new String[]{"AUDIO"}).build());
        assertTrue(expander.isCancelled());

        Playlist.PlaylistExpander ok = new Playlist.PlaylistExpander("Podcast34651/test", "Test");
        // Two tracks: a bare file name, expected to become an asset, and a LIVE_STREAM type.
        Playlist built = ok.addTracks(new String[]{"a.mp3", "http://localhost:18734/live"}, new String[]{"A", "L"},
                new String[]{"", ""}, new String[]{"AUDIO", "LIVE_STREAM"}).build();
        assertNotNull(built);
        assertTrue(built.getItem(0).isAsset());
        assertTrue(built.getItem(1).type.isLiveStream());
        // playlist(0, 0) carries the same name, Podcast34651/test, as this expander.
        assertTrue(built.matches(playlist(0, 0)));
    }
}
