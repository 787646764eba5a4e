/*
 * Robolectric tests that run downloads against a local PodcastHost serving files from a temporary
 * folder, drive the list and episode screens as a user would, then wait through
 * SystemDriver.runUntil for AudioCacheService to report a CacheState for a URI. Every wait is
 * wrapped in assertTrue, so a timeout fails the test. setUp clears the cache statics before the
 * host starts and tearDown clears them after it stops, so no test sees another's entries. cache()
 * resolves the service through the current SystemDriver, which the restart test replaces midway.
 */
package com.mivorio.dev459376.app855359;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

/*
 * Downloads and the cache: download from the episode screen and from the list's context
 * menu, cancel, delete, the cache file after a restart, and the error answers of the host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Must name the same port that setUp passes to PodcastHost.start.
     */
    private static final String HOST = "http://localhost:18734/";
    /**
     * Action of the local progress broadcasts the downloader sends; the first test records the
     * screen and the notification at each one.
     */
    private static final String FILE_PROGRESS = "com.mivorio.dev459376.app855359.FileDownloader.broadcast.PROGRESS";
    /**
     * 5 MiB, 5,242,880 bytes: with a report every 2 MiB and one at the end this gives exactly
     * three reports.
     */
    private static final int SIZE = 5 * 1024 * 1024;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SystemDriver system;
    private PodcastHost host;
    private File folder;
    private byte[] episode1;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Called here, in tearDown and in the restart test, so each test starts from the cache
        // state of a freshly started process.
        PlaybackTest.forgetCaches();
        system = new SystemDriver();
        folder = temp.newFolder("host");
        episode1 = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // Each byte depends on its position and its 4 KiB block: byte 0 is 0 but byte 4096 is
            // (4096*31+1) mod 256 = 1, so a block written twice or out of order fails the byte
            // comparison.
            episode1[i] = (byte) (i * 31 + i / 4096);
        }
        Files.write(new File(folder, "episode1.mp3").toPath(), episode1);
        Files.write(new File(folder, "episode2.mp3").toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7});
        Files.write(new File(folder, "page.html").toPath(), "<html><body>Moved</body></html>".getBytes("UTF-8"));
        // Started after the files are written; the missing-file test deletes episode2.mp3
        // afterwards.
        host = PodcastHost.start(18734, folder);
    }

    @After
    public void tearDown() {
        host.stop();
        PlaybackTest.forgetCaches();
    }

    /**
     * Looked up on each call rather than kept, since the restart test swaps system for a new
     * driver.
     */
    private AudioCacheService cache() {
        return system.service(AudioCacheService.class);
    }

    /**
     * Kept from the last list() call so the restart test can pause, stop and destroy that screen.
     */
    private ActivityController<Podcast34651> listController;

    private Podcast34651 list() {
        listController = Robolectric.buildActivity(Podcast34651.class).setup();
        Podcast34651 activity = listController.get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The list counts as ready only once the adapter holds all four rows; up to 20 s is
        // allowed for them to appear.
        assertTrue(system.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4, 20_000));
        return activity;
    }

    /** Opens the episode screen by a click on the list's row, as the user does. */
    private Podcast34651_Episode episode(int index) {
        Podcast34651 listActivity = list();
        PlaybackTest.row(listActivity, index).performClick();
        // The click only asks for the episode screen; the test then builds it from that started
        // intent, as the system would.
        Intent intent = shadowOf(listActivity).getNextStartedActivity();
        Podcast34651_Episode activity = Robolectric.buildActivity(Podcast34651_Episode.class, intent).setup().get();
        // Waits until either Download or Delete is visible, so the test acts only on a screen that
        // has settled its menu.
        assertTrue(system.runUntil(() -> menuItem(activity, R.id.download).isVisible()
                || menuItem(activity, R.id.delete).isVisible(), 20_000));
        return activity;
    }

    private static MenuItem menuItem(Podcast34651_Episode activity, int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    /** Picks an entry of a row's context menu, built by the row as a long press builds it. */
    private static void contextMenu(Podcast34651 activity, int index, int group) {
        // The menu is built directly and its item handed to onContextItemSelected, which skips the
        // long-press gesture but still runs the row's own menu code.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        PlaybackTest.row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are found by group id and only the first of that group is chosen; group 12
            // is the one the tests use to start a download.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("No entry " + group + " in the context menu of row " + index);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls the current service's status for up to 20 s.
     */
    private boolean reaches(String uri, CacheItem.CacheState state) {
        return system.runUntil(() -> cache().getStatus(uri) == state, 20_000);
    }

    @Test
    public void downloadFromEpisodeScreenShowsProgressAndEndsDownloaded() throws Exception {
        Podcast34651_Episode activity = episode(0);
        String uri = HOST + "episode1.mp3";
        // What the screen and the notification show at each progress report: bar progress, bar
        // max, bar shown, notification progress, notification max.
        List<int[]> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FILE_PROGRESS);
        // A filter matches only if it lists every category the intent carries, so DEFAULT must be
        // added to receive these broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The bar and the notification are read inside the receiver, so each entry shows
                // what was on screen at that report, not at the end.
                ProgressBar bar = activity.findViewById(R.id.download_progress);
                Notification notification = shadowOf((NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                seen.add(new int[]{bar.getProgress(), bar.getMax(), bar.getVisibility() == View.VISIBLE ? 1 : 0,
                        notification.extras.getInt(Notification.EXTRA_PROGRESS),
                        notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
            }
        }, filter);

        shadowOf(activity).clickMenuItem(R.id.download);

        assertTrue(reaches(uri, CacheItem.CacheState.DOWNLOADED));
        // Reports come every 2 MiB (the least chunk) and at the end.
        assertEquals(3, seen.size());
        int[] first = seen.get(0);
        // The first report comes after at least one 2 MiB chunk and before a second one completes.
        assertTrue(first[3] >= 2 * 1024 * 1024 && first[3] < 4 * 1024 * 1024);
        // The bar uses toProgressValue's scale, which divides by 1024 as EpisodeListTest shows, so
        // SIZE gives a bar max of 5120, while the notification keeps raw byte counts.
        assertArrayEquals(new int[]{TimeFormat.toProgressValue(first[3]), TimeFormat.toProgressValue(SIZE), 1, first[3], SIZE}, first);
        int max = TimeFormat.toProgressValue(SIZE);
        // The last report shows a full bar that is hidden again and a complete notification; the
        // middle report is not checked.
        assertArrayEquals(new int[]{max, max, 0, SIZE, SIZE}, seen.get(2));
        assertEquals(activity.getString(R.string.cache_state_downloaded), text(activity, R.id.status_text));
        File file = new File(cache().getFilePath(uri));
        // Downloads go to the public Podcasts directory, not to app storage.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), file.getParentFile());
        assertArrayEquals(episode1, Files.readAllBytes(file.toPath()));
        assertTrue(cache().isCached(uri));
        assertTrue(menuItem(activity, R.id.delete).isVisible());
    }

    @Test
    public void downloadFromListThenDeleteFromEpisodeScreen() throws Exception {
        String uri = HOST + "episode2.mp3";
        Podcast34651 listActivity = list();
        // Group 12 of row 1's context menu starts the download of episode2.mp3.
        contextMenu(listActivity, 1, 12);
        assertTrue(reaches(uri, CacheItem.CacheState.DOWNLOADED));
        File file = new File(cache().getFilePath(uri));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7}, Files.readAllBytes(file.toPath()));
        // The row's state text is updated after the service's status, so it is polled on its own.
        assertTrue(system.runUntil(() -> listActivity.getString(R.string.cache_state_downloaded)
                .equals(PlaybackTest.rowState(listActivity, 1)), 5_000));
        // Asked for again, the file is found and no download notification is left up.
        assertTrue(cache().startDownload(uri, false));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        Podcast34651_Episode activity = episode(1);
        assertTrue(menuItem(activity, R.id.delete).isVisible());
        shadowOf(activity).clickMenuItem(R.id.delete);

        // Deletion runs asynchronously, so the file and the status text are polled together.
        assertTrue(system.runUntil(() -> !file.exists()
                && activity.getString(R.string.status_deleted).equals(text(activity, R.id.status_text)), 20_000));
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(cache().isCached(uri));
        // After deletion the status returns to READY, not NONE.
        assertEquals(CacheItem.CacheState.READY, cache().getStatus(uri));
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() {
        // The live stream never ends, so its download is still running when Cancel comes.
        Podcast34651_Episode activity = episode(3);
        // No file of this name is written to the folder; the host itself serves this path.
        String uri = HOST + "live";
        shadowOf(activity).clickMenuItem(R.id.download);
        assertTrue(reaches(uri, CacheItem.CacheState.DOWNLOADING));
        // One open listener shows the connection is established, so the cancel hits a running
        // transfer rather than a queued one.
        assertTrue(system.runUntil(() -> host.currentListeners() == 1
                && menuItem(activity, R.id.cancel_download).isVisible(), 20_000));

        shadowOf(activity).clickMenuItem(R.id.cancel_download);

        assertTrue(reaches(uri, CacheItem.CacheState.CANCELLED));
        assertEquals(activity.getString(R.string.cache_state_cancelled), text(activity, R.id.status_text));
        assertFalse(cache().isCached(uri));
    }

    @Test
    public void aCancelForNoRunningFileChangesNothingAndOneWithoutExtrasCancelsWhatRuns() {
        String other = HOST + "episode1.mp3";
        String uri = HOST + "episode2.mp3";
        String live = HOST + "live";
        list();
        // A cancel naming episode1.mp3 in audio_cache.dat, sent while nothing is downloading.
        system.app.startService(new Intent(FileDownloader.ACTION_CANCEL_FILE, null, system.app, FileDownloader.class)
                .putExtra("com.mivorio.dev459376.app855359.extra.FROM_URI", other)
                .putExtra("com.mivorio.dev459376.app855359.extra.AUDIO_CACHE_FILENAME", "audio_cache.dat"));
        // A download queued behind the cancel ends after it.
        assertTrue(cache().startDownload(uri, false));
        assertTrue(reaches(uri, CacheItem.CacheState.DOWNLOADED));
        assertEquals(CacheItem.CacheState.NONE, cache().getStatus(other));

        assertTrue(cache().startDownload(live, false));
        assertTrue(system.runUntil(() -> host.currentListeners() == 1, 20_000));
        // A cancel with no extras at all, sent while the live stream is being downloaded.
        system.app.startService(new Intent(FileDownloader.ACTION_CANCEL_FILE, null, system.app, FileDownloader.class));
        assertTrue(reaches(live, CacheItem.CacheState.CANCELLED));
    }

    @Test
    public void cacheIsSavedAndReadBackAfterRestart() throws Exception {
        String uri1 = HOST + "episode1.mp3";
        String uri2 = HOST + "episode2.mp3";
        Podcast34651 listActivity = list();
        List<String> saves = new ArrayList<>();
        // Announces that a cache file was saved; the FILENAME extra names it.
        IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app855359.AudioCache.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(listActivity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saves.add(intent.getStringExtra("com.mivorio.dev459376.app855359.extra.FILENAME"));
            }
        }, filter);
        // A state set by hand with no download, to check that PAUSED and its progress survive the
        // restart as well.
        cache().setProgressAndStatus(uri1, 4200, CacheItem.CacheState.PAUSED);
        contextMenu(listActivity, 1, 12);
        assertTrue(reaches(uri2, CacheItem.CacheState.DOWNLOADED));
        String path = cache().getFilePath(uri2);
        // The cache is saved once the last download has ended.
        assertTrue(system.runUntil(() -> saves.contains("audio_cache.dat"), 20_000));

        // Restart: the process and its services are gone, the files stay.
        listController.pause().stop().destroy();
        // The service is destroyed by hand, then started services, cache statics and the driver
        // are all replaced, so the new list screen can learn the states only from the saved file.
        cache().onDestroy();
        shadowOf(system.app).clearStartedServices();
        PlaybackTest.forgetCaches();
        system = new SystemDriver();
        Podcast34651 restarted = list();

        assertTrue(reaches(uri2, CacheItem.CacheState.DOWNLOADED));
        assertTrue(cache().isCached(uri2));
        // The restored entry points at the same file, not at a new download.
        assertEquals(path, cache().getFilePath(uri2));
        assertEquals(CacheItem.CacheState.PAUSED, cache().getStatus(uri1));
        assertEquals(4200, cache().getProgress(uri1));
        assertTrue(system.runUntil(() -> restarted.getString(R.string.cache_state_downloaded)
                .equals(PlaybackTest.rowState(restarted, 1)), 5_000));
    }

    @Test
    public void missingFileOrHtmlAnswerEndsInErrorWithMessage() throws Exception {
        // A missing file, from the episode screen.
        String uri = HOST + "episode2.mp3";
        // Removed before the download, so the host has no file to serve.
        assertTrue(new File(folder, "episode2.mp3").delete());
        Podcast34651_Episode activity = episode(1);
        shadowOf(activity).clickMenuItem(R.id.download);
        assertTrue(reaches(uri, CacheItem.CacheState.ERROR));
        // The screen shows error_message filled in with the URI, while the toast shows the URI
        // alone.
        assertEquals(activity.getString(R.string.error_message, uri), text(activity, R.id.status_text));
        assertEquals(uri, ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cache().getFilePath(uri)).exists());

        // An HTML page where audio was asked for: the list shows the message.
        String page = HOST + "page.html";
        // Started straight on the service rather than from a screen.
        assertTrue(cache().startDownload(page, false));
        assertTrue(reaches(page, CacheItem.CacheState.ERROR));
        // The toast carries the reason the HTML answer was refused.
        assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cache().getFilePath(page)).exists());
    }
    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedByUpdater() {
        String uri = HOST + "episode2.mp3";
        list();
        AudioCacheService service = cache();
        // Requested while audio_cache.dat is still the current cache file, so the download is
        // tagged with it.
        assertTrue(service.startDownload(uri, false));
        // The playlist's cache changes before the download runs.
        service.setCurrent("other.dat");
        // The result lands in the map for audio_cache.dat, the file it was tagged with, while the
        // service's current map for other.dat has no entry, as the next line checks.
        assertTrue(system.runUntil(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null
                && AudioCacheService.getCacheMap("audio_cache.dat").getStatus(uri) == CacheItem.CacheState.DOWNLOADED, 20_000));
        assertEquals(CacheItem.CacheState.NONE, service.getStatus(uri));

        // The updater wrote it to the file: a fresh load finds it there.
        PlaybackTest.forgetCaches();
        AudioCacheService.registerCache("other.dat", null);
        // With the statics cleared, switching back must read audio_cache.dat from storage to find
        // the download.
        service.setCurrent("audio_cache.dat");
        assertTrue(reaches(uri, CacheItem.CacheState.DOWNLOADED));
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void statesSetBeforeTheFirstCacheFileAreKept() {
        String uri = HOST + "episode1.mp3";
        // Set before any list screen has chosen a cache file.
        cache().setProgressAndStatus(uri, 2500, CacheItem.CacheState.PAUSED);
        list();
        // Loading the list's cache file afterwards keeps the earlier state and progress.
        assertEquals(CacheItem.CacheState.PAUSED, cache().getStatus(uri));
        assertEquals(2500, cache().getProgress(uri));
    }

    @Test
    public void preloadMergesTheOldCacheFileOnceAndDeletesIt() throws Exception {
        String uri = HOST + "episode1.mp3";
        // An entry written under the old file name, Podcast34651_cache.dat, in app storage.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setProgressAndStatus(uri, 1500, CacheItem.CacheState.STOPPED);
        Context context = system.app;
        old.write(context, "Podcast34651_cache.dat");
        list();
        // The list's preload merges the old entry into the current cache.
        assertTrue(reaches(uri, CacheItem.CacheState.STOPPED));
        assertEquals(1500, cache().getProgress(uri));
        // The old file is deleted once it has been merged.
        assertFalse(context.getFileStreamPath("Podcast34651_cache.dat").exists());
        // A preference flag named after the old file records it as handled, so the merge happens
        // only once.
        assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Podcast34651_cache.dat", false));
    }
}
