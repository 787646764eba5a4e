/*
 * Drives the episode list activity under Robolectric against a local PodcastHost and checks what
 * the track info dialog shows. Each test calls list() first, because every helper reads the host,
 * the SystemDriver and the activity it sets up. askTrackInfo then builds a row's context menu and
 * picks Track info, which must leave a progress dialog on screen. shownTrackInfo repeatedly calls
 * SystemDriver.runUntil until an AlertDialog has taken the progress dialog's place, and
 * assertDetails reads each detail together with its heading. tearDown stops the host and resets
 * Robolectric's DataSource, so the next test can start a host on the same port without this test's
 * descriptor transform.
 */
package com.mivorio.dev459376.app855359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import podcasthost.PodcastHost;

/*
 * Track info from a row's context menu: the progress dialog, then the track info dialog filled
 * from the asset's and the remote episode's tags and from the live stream server's statistics;
 * cancelling; and the rules of the statistics line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")    // tall enough for all four rows
public class TrackInfoTest {

    private static final int TRACK_INFO = 6;    // the group of Track info in a row's context menu

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so the host never serves
     * files left by an earlier test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * These three fields stay null until list() runs, which is why tearDown checks host before
     * stopping it.
     */
    private SystemDriver system;
    private PodcastHost host;
    private Podcast34651 activity;

    /** Starts the host and shows the episode list with its four rows. */
    private void list() throws Exception {
        File folder = temp.newFolder("host");
        // The files hold zeros but are not empty, which is what PodcastHost's playlist needs in
        // order to take them; in name order episode1 plays first.
        Files.write(new File(folder, "episode1.mp3").toPath(), new byte[64 * 1024]);
        // Together the two files make a 98,304-byte loop (64 KiB + 32 KiB), which at 16,000 bytes
        // per second lasts about 6.1 seconds on the live stream.
        Files.write(new File(folder, "episode2.mp3").toPath(), new byte[32 * 1024]);
        // PodcastHost.start hands back the host already running on this port, if there is one, and
        // switches it to the new folder.
        host = PodcastHost.start(18734, folder);
        system = new SystemDriver();
        activity = Robolectric.buildActivity(Podcast34651.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The adapter may be set before the rows are laid out, so the wait also requires at least
        // four child views; the h800dp qualifier leaves room for all of them.
        assertTrue(system.runUntil(() -> recycler.getAdapter() != null && recycler.getChildCount() >= 4, 20_000));
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        // Resetting clears the file descriptor transform that assetEpisodeShowsItsTags installs,
        // along with any other static DataSource state.
        DataSource.reset();
    }

    private String array(int id, int index) {
        // Throws ArrayIndexOutOfBoundsException when the resource array has fewer than index + 1
        // entries.
        return activity.getResources().getStringArray(id)[index];
    }

    /** Picks Track info in the row's context menu, built as a long press builds it. */
    private ProgressDialog askTrackInfo(int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row view fills the builder the same way a long press would, so the menu's items and
        // group ids are the ones a user sees.
        recycler.getChildAt(row).createContextMenu(menu);
        boolean found = false;
        // Only the first item in the Track info group is selected; once it is found, the found
        // flag ends the loop.
        for (int i = 0; i < menu.size() && !found; i++) {
            if (menu.getItem(i).getGroupId() == TRACK_INFO) {
                activity.onContextItemSelected(menu.getItem(i));
                found = true;
            }
        }
        assertTrue("Track info in the menu of row " + row, found);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing when the selection returns, before any
        // background work has run.
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        return (ProgressDialog) progress;
    }

    /** Waits for the track info dialog that follows the progress dialog. */
    private AlertDialog shownTrackInfo() {
        // Both checks are needed: the latest dialog must be an AlertDialog and it must be showing,
        // because the AlertDialog replaces the progress dialog only after loading finishes.
        assertTrue(system.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20_000));
        // The progress dialog is removed (Robolectric's removeDialog forgets it without dismissing it).
        assertNull(shadowOf(activity).getDialogById(Podcast34651.DIALOG_GET_TRACK_INFO_KEY));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private AlertDialog trackInfo(int row) {
        askTrackInfo(row);
        // Picking the item and waiting for the dialog happen in this order; a test that needs to
        // act between the two steps calls them separately.
        return shownTrackInfo();
    }

    /** The text of a detail, null when the dialog hides it. */
    private static String detail(Dialog dialog, int textId, int headingId) {
        View text = dialog.findViewById(textId);
        // A detail's text view and its heading must share one visibility, so a shown value never
        // appears without its heading.
        assertEquals(text.getVisibility(), dialog.findViewById(headingId).getVisibility());
        // Both INVISIBLE and GONE give null here, not only GONE.
        return text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : null;
    }

    private void assertDetails(Dialog dialog, String title, String artist, String album, String year,
                               String shoutcast, String description) {
        // The title is read directly rather than through detail(), because it has no heading and
        // is expected to be visible.
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(artist, detail(dialog, R.id.artist_text, R.id.artist_heading));
        assertEquals(album, detail(dialog, R.id.album_text, R.id.album_heading));
        assertEquals(year, detail(dialog, R.id.year_text, R.id.year_heading));
        assertEquals(shoutcast, detail(dialog, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertEquals(description, detail(dialog, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void assetEpisodeShowsItsTags() throws Exception {
        list();
        // A device tells files apart by their descriptors; here the asset's offset names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = activity.getAssets().openFd(array(R.array.Podcast34651_track_files, 2))) {
            // The key is built from the same start offset that the transform produces, so the
            // metadata is found for this asset; the descriptor is closed once the offset has been
            // read.
            system.metadata("asset@" + asset.getStartOffset(), "Welcome", "Pilot season", "The hosts", "2024");
        }
        AlertDialog dialog = trackInfo(2);
        // Following the order used in system.metadata, the values are title, album, artist and
        // year; assertDetails takes artist before album. The SHOUTcast detail is hidden because
        // this is not a live stream.
        assertDetails(dialog, "Welcome", "The hosts", "Pilot season", "2024", null,
                array(R.array.Podcast34651_track_descriptions, 2));
    }

    @Test
    public void remoteEpisodeShowsItsTagsAndFallsBackToItsTitle() throws Exception {
        list();
        // With a null title tag, the dialog shows the row's title from Podcast34651_track_titles
        // instead.
        system.metadata(array(R.array.Podcast34651_track_files, 0), null, "Season 1", "Ann Host", "2025");
        AlertDialog dialog = trackInfo(0);
        assertDetails(dialog, array(R.array.Podcast34651_track_titles, 0), "Ann Host", "Season 1", "2025", null,
                array(R.array.Podcast34651_track_descriptions, 0));
    }

    @Test
    public void liveStreamShowsTheServerStatistics() throws Exception {
        list();
        // Holding this connection open to the live stream at index 3 makes the host count one
        // listener, so its statistics report one current, one peak and one unique listener.
        HttpURLConnection listener = (HttpURLConnection) new URL(array(R.array.Podcast34651_track_files, 3)).openConnection();
        try (InputStream in = listener.getInputStream()) {
            // Reading some bytes shows that the stream has started; the host has already counted
            // the listener before it sends any data.
            assertTrue(in.read(new byte[1024]) > 0);
            assertTrue(system.runUntil(() -> host.currentListeners() == 1, 5_000));

            AlertDialog dialog = trackInfo(3);
            String lf = System.getProperty("line.separator");
            // 32 and 128 are PodcastHost's MAX_LISTENERS and BITRATE_KBPS. The lines are joined
            // with the platform line separator, matching how the expected text is laid out.
            String stats = activity.getString(R.string.metadata_status_online) + lf
                    + activity.getString(R.string.metadata_current_listeners, 1, 1) + lf
                    + activity.getString(R.string.metadata_peak_listeners, 1) + lf
                    + activity.getString(R.string.metadata_max_listeners, 32) + lf
                    + activity.getString(R.string.metadata_bitrate, 128);
            String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
            // The song title is the name of the file playing at that moment, either episode1 or
            // episode2 depending on elapsed time, so only the shared prefix is checked.
            assertTrue(title, title.startsWith(array(R.array.Podcast34651_track_titles, 3) + lf + lf + "episode"));
            assertEquals(stats, detail(dialog, R.id.shoutcast_text, R.id.shoutcast_heading));
            // Null here means the statistics page parsed as a SHOUTcast line.
            assertNull(activity.lastBadHtml);
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws Exception {
        list();
        system.metadata(array(R.array.Podcast34651_track_files, 1), "Questions", null, null, null);
        List<Runnable> background = new ArrayList<>();
        // Background work is collected instead of run, so the task cannot finish before the cancel
        // reaches it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ProgressDialog progress = askTrackInfo(1);
        TrackInfoLoader task = activity.infoTask;
        assertNotNull(task);

        progress.cancel();
        // Running the main looper delivers the dialog's cancel callback, which cancels the task
        // and clears activity.infoTask.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        // The queued background work runs only after the cancel, to show that a cancelled task
        // opens no track info dialog.
        for (Runnable work : background) {
            work.run();
        }
        // The condition is never true, so this call only lets pending work run for the 200 limit;
        // its result is ignored.
        system.runUntil(() -> false, 200);
        // Because the latest dialog is still the progress dialog, no AlertDialog was created after
        // the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    /** A stream whose server answers /7.html with a page that is no statistics line. */
    @Test
    public void badStatisticsPageShowsTheItemAndIsNotAskedAgain() throws Exception {
        list();
        // Counts how many times /7.html is requested.
        AtomicInteger asked = new AtomicInteger();
        // Port 0 makes the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            // The page contains no comma-separated statistics, so it parses to null, just as the
            // "Not found" page does in statisticsLineRules.
            byte[] page = "<html><body><h1>Welcome to our radio</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            AudioItem.AudioItemBuilder ib = new AudioItem.AudioItemBuilder();
            ib.uri = "http://localhost:" + server.getAddress().getPort() + "/live";
            ib.title = "Other radio";
            ib.description = "Another station";
            // Only a LIVE_STREAM item makes the dialog ask for statistics; this server answers
            // only /7.html.
            ib.type = AudioItem.AudioItemType.LIVE_STREAM;
            AudioItem item = ib.build();
            for (int i = 0; i < 2; i++) {
                // The dialog reads pendingInfoItem, so it has to be set again before each
                // showDialog call.
                activity.pendingInfoItem = item;
                activity.showDialog(Podcast34651.DIALOG_GET_TRACK_INFO_KEY);
                AlertDialog dialog = shownTrackInfo();
                // A page that fails to parse still lets the dialog show the item's own title and
                // description, with the SHOUTcast detail hidden.
                assertDetails(dialog, "Other radio", null, null, null, null, "Another station");
                assertEquals(item.uri, activity.lastBadHtml);
                // Dismissing the dialog lets the second pass wait for a newly shown AlertDialog.
                dialog.dismiss();
            }
            // The second pass shows the same dialog without requesting /7.html again, because
            // lastBadHtml already holds this uri.
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    /** An asset that cannot be opened, and a progress dialog without an episode. */
    @Test
    public void errorPathsCloseTheProgressDialogWithAMessage() throws Exception {
        list();
        AudioItem.AudioItemBuilder ib = new AudioItem.AudioItemBuilder();
        // A name that is neither in the assets nor an http address makes the asset open fail.
        ib.uri = "missing.mp3";
        ib.title = "Lost episode";
        activity.pendingInfoItem = ib.build();
        activity.showDialog(Podcast34651.DIALOG_GET_TRACK_INFO_KEY);
        // Running the main looper lets the failure remove the progress dialog and show its toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(Podcast34651.DIALOG_GET_TRACK_INFO_KEY));
        assertEquals(activity.getString(R.string.track_info_asset_error, "Lost episode"), ShadowToast.getTextOfLatestToast());

        // With no pending item, the progress dialog closes with the general could-not-get-item
        // message.
        activity.pendingInfoItem = null;
        activity.showDialog(Podcast34651.DIALOG_GET_TRACK_INFO_KEY);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(Podcast34651.DIALOG_GET_TRACK_INFO_KEY));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void statisticsLineRules() {
        // Tags are removed and the fields are read in SHOUTcast v1 order: current, status, peak,
        // max, unique, bitrate, then everything after the sixth comma as the song title, commas
        // included.
        StreamMetadata m = StreamMetadata.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,7,100,2,128,Artist, Song, Live</BODY></HTML>");
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(7, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist, Song, Live", m.getSongTitle());
        // A trailing comma gives an empty seventh field, which reads as an empty title, and a bare
        // line with no HTML around it is still accepted.
        assertEquals("", StreamMetadata.parse("0,0,0,32,0,64,").getSongTitle());
        assertNull(StreamMetadata.parse("<html><body>Not found</body></html>"));
        // Any numeric field that fails to parse, such as x in the maxListeners position, rejects
        // the whole line.
        assertNull(StreamMetadata.parse("<html><body>1,1,2,x,1,128,Song</body></html>"));
        // Six fields without a seventh are rejected even though all six are numbers, so the title
        // field must be present, even if empty.
        assertNull(StreamMetadata.parse("<html><body>1,1,2,32,1,128"));
        assertNull(StreamMetadata.parse("1,1,2,32,1"));
        // Scheme, host and port are kept and the path, including ";stream.mp3", is replaced by
        // /7.html.
        assertEquals("http://radio.example:8000/7.html", MetadataTask.getStatisticsUrl("http://radio.example:8000/;stream.mp3"));
    }
}
