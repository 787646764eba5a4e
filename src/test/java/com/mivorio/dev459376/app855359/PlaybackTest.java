/*
 * Drives the episode list screen and the AudioService together under Robolectric, checking how the
 * transport buttons, the repeat-mode menu and failing sources change the service's state and the
 * rows' text. The EP1, EP2 and LIVE constants name sources on a local host at port 18734. They are
 * shared with the other tests, as are forgetCaches, row and rowState. Each player the service
 * creates is recorded so a test can read the source opened most recently. The last test writes a
 * saved playlist file itself and sends a play request before any screen has loaded it.
 */
package com.mivorio.dev459376.app855359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Playback from the episode list, the end-of-track rules and a PLAY that waits for its playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Tracks 0, 1 and 3 of the playlist. Index 2 is the asset episode.
     */
    static final String EP1 = "http://localhost:18734/episode1.mp3";
    static final String EP2 = "http://localhost:18734/episode2.mp3";
    static final String LIVE = "http://localhost:18734/live";

    private final SystemDriver system = new SystemDriver();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService audio;

    @Before
    public void setUp() {
        forgetCaches();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        audio = system.service(AudioService.class);
    }

    @After
    public void tearDown() {
        forgetCaches();
    }

    /** The cache maps live in a static registry, which a process restart empties. */
    static void forgetCaches() {
        // Passing null for each cache file name empties that entry, as a fresh process would. It
        // is called from setUp and tearDown here and in EpisodeScreenTest.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast34651_cache.dat", null);
    }

    private Podcast34651 launchList() {
        // Waits up to 20 s until both the list adapter and the service hold all four tracks, so
        // the clicks that follow act on a full playlist.
        Podcast34651 activity = Robolectric.buildActivity(Podcast34651.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(system.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && audio.getPlaylist() != null && audio.getPlaylist().size() == 4, 20000));
        return activity;
    }

    private void click(Podcast34651 activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the clock for 100 ms after the click, with a condition that never holds, so the
        // service and the rows can catch up.
        system.runUntil(() -> false, 100);
    }

    private void menu(Podcast34651 activity, int id) {
        // Unlike click, this does not run the clock; callers advance or click afterwards.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    /** A row of the list, laid out as the screen lays it out. */
    static View row(Podcast34651 activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView only creates child views during layout. The list is therefore measured at
        // 480 by 4000 pixels and laid out before a row is read, and with no scrolling, child index
        // equals list position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(index);
    }

    /** The cache state a row of the list shows. */
    static String rowState(Podcast34651 activity, int index) {
        return ((TextView) row(activity, index).findViewById(R.id.episode_state)).getText().toString();
    }

    private String source() {
        // The last player created is the one the service switched to most recently.
        return players.get(players.size() - 1).getDataSource().toString();
    }

    @Test
    public void pausePlayNextPreviousAndStopChangeWhatTheListShows() {
        Podcast34651 activity = launchList();
        click(activity, R.id.play);
        assertTrue(system.runUntil(() -> audio.isPlaying(), 5000));
        system.advance(3000);
        assertTrue(audio.getCurrentPosition() >= 3000);

        click(activity, R.id.pause);
        assertTrue(audio.isPaused());
        // Row 0's state text follows the service: "Paused" while paused, and "Streaming" once
        // played again.
        assertEquals("Paused", rowState(activity, 0));

        click(activity, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Streaming", rowState(activity, 0));

        click(activity, R.id.next);
        assertTrue(system.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1, 5000));
        assertEquals(DataSource.toDataSource(EP2).toString(), source());
        // Moving to the next track stops the previous row, so row 0 reads "Stopped" and row 1
        // reads "Streaming".
        assertEquals("Stopped", rowState(activity, 0));
        assertEquals("Streaming", rowState(activity, 1));

        click(activity, R.id.prev);
        assertTrue(system.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 0, 5000));
        assertEquals(DataSource.toDataSource(EP1).toString(), source());

        click(activity, R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("Stopped", rowState(activity, 0));
        // The stop is recorded on the playlist itself as well as in the service.
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlaylist().playerState);
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
        for (String source : new String[]{EP1, EP2, LIVE}) {
            // Every source is registered with 1000. Each step then advances 1500 ms, so the track
            // has ended before the test checks what came next.
            system.playable(source, 1000);
        }
        Podcast34651 activity = launchList();
        click(activity, R.id.play);
        assertTrue(system.runUntil(() -> audio.isPlaying(), 5000));

        // Repeat off: the next track
        system.advance(1500);
        assertTrue(system.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1, 5000));

        // Repeat one: the same track again
        menu(activity, R.id.repeat_mode_single);
        // Repeat one must replay the track on the same player. No new player is created, and the
        // position starts again below 1000.
        int created = players.size();
        system.advance(1500);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(created, players.size());
        assertTrue(audio.getCurrentPosition() < 1000);

        // Repeat off after the last track (the asset, then the live stream): stop there
        menu(activity, R.id.repeat_mode_off);
        click(activity, R.id.next);
        assertTrue(system.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 2, 5000));
        click(activity, R.id.next);
        assertTrue(system.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 3, 5000));
        // Index 3, the live stream, is the last track. With repeat off, its end stops the service
        // and the playlist stays on index 3.
        system.advance(1500);
        assertTrue(system.runUntil(() -> audio.isStopped(), 5000));
        assertEquals(3, audio.getPlaylist().getCurrentIndex());

        // Repeat all: from the last track round to the first
        menu(activity, R.id.repeat_mode_all);
        // Play resumes on index 3, and under repeat all its end wraps round to index 0.
        click(activity, R.id.play);
        assertTrue(system.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 3, 5000));
        system.advance(1500);
        assertTrue(system.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 0, 5000));
    }

    @Test
    public void aSourceThatFailsShowsTheErrorOnTheList() {
        // EP1 is track 0, the first one play opens. The failure therefore shows at once on the
        // list's title line, prefixed with "Unable to play".
        system.unplayable(EP1);
        Podcast34651 activity = launchList();
        click(activity, R.id.play);

        assertTrue(audio.isStopped());
        assertEquals("Unable to play Episode 1: Getting started",
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aPlayForAPlaylistTheServiceDoesNotHoldWaitsForItsLoad() throws Exception {
        // Builds and writes the playlist file by hand, under the name and file name the list
        // screen uses, so the service can load it without any screen.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(system.app);
        pb.name = "Podcast34651/podcast_playlist_855359_459376_34651";
        pb.timestamp = System.currentTimeMillis();
        pb.items = new ArrayList<>();
        for (String uri : new String[]{EP1, EP2}) {
            AudioItem.AudioItemBuilder ib = new AudioItem.AudioItemBuilder();
            ib.uri = uri;
            ib.title = uri;
            pb.items.add(ib.build());
        }
        Playlist saved = pb.build();
        try (DataOutputStream out = new DataOutputStream(system.app.openFileOutput("Podcast34651_playlist.json", 0))) {
            new Playlist.PlaylistFile(saved).write(out);
        }

        // The request names track 1 with the title "Episode 2". After delivery, the service holds
        // no playlist yet but already shows that title as now playing.
        Podcast34651.buildPlayPendingIntent(system.app, saved, 1, "Episode 2", 7).send();
        system.deliver();
        assertEquals(null, audio.getPlaylist());
        assertEquals("Episode 2", audio.getNowPlayingText());

        // Playback begins only once the saved playlist has been loaded. That playlist must match
        // the one written, and playback starts on EP2 at index 1.
        assertTrue(system.runUntil(() -> audio.isPlaying(), 20000));
        assertTrue(saved.matches(audio.getPlaylist()));
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(DataSource.toDataSource(EP2).toString(), source());
    }
}
