/*
 * Opens PodcastPreferences in one of two ways. Either a menu click on another screen, whose
 * started intent is captured and used to build the activity, or a direct build. It then finds the
 * play-mode ListPreference in the fragment under podcast_pref_content. Stored choices are checked
 * through the default shared preferences and through getDefaultPlayMode.
 */
package com.mivorio.dev459376.app855359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen: opened from the menus, the play mode preference, Up. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * JUnit makes a new instance for each test, so the constructor resets broadcasts and sets up
     * services before any screen is built; its app is where preferences are stored.
     */
    private final SystemDriver system = new SystemDriver();

    private static PodcastPreferences open(Activity from) {
        // The click only records the intent the activity would start; the screen is created by
        // buildActivity below.
        shadowOf(from).clickMenuItem(R.id.preferences);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PodcastPreferences.class, next).setup().get();
    }

    private static ListPreference playMode(PodcastPreferences screen) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // The stored preference key, also read back directly in the other tests.
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void listAndEpisodeMenusOpenTheScreenWithTitleUpArrowAndSummary() {
        Podcast34651 list = Robolectric.buildActivity(Podcast34651.class).setup().get();
        PodcastPreferences screen = open(list);

        assertEquals("Preferences", String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()));
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Stream is the summary when nothing is stored, matching the fallback checked in the last
        // test.
        assertEquals("Stream", String.valueOf(playMode(screen).getSummary()));

        // The episode screen is given a TRACK_INDEX extra; 0 is the first track.
        Intent intent = new Intent(system.app, Podcast34651_Episode.class).putExtra("TRACK_INDEX", 0);
        Podcast34651_Episode episode = Robolectric.buildActivity(Podcast34651_Episode.class, intent).setup().get();
        assertEquals("Stream", String.valueOf(playMode(open(episode)).getSummary()));
    }

    @Test
    public void choosingDownloadUpdatesSummaryAndIsStored() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference preference = playMode(screen);

        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference dialog appears as a fragment under this tag, and only after the looper
        // has idled.
        DialogFragment dialogFragment = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        // Position 1 is the list's second entry, expected to be Download.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download", String.valueOf(preference.getSummary()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(system.app);
        assertEquals("DOWNLOAD", prefs.getString("DEFAULT_PLAY_MODE", null));
        // The stored string DOWNLOAD is read back as the matching StreamMode.
        assertEquals(StreamMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(system.app));
    }

    @Test
    public void upClosesTheScreen() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();

        shadowOf(screen).clickMenuItem(android.R.id.home);

        // Up is expected to finish this activity.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playModeFallsBackToStreamAndRejectsOtherValues() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(system.app);
        // With nothing stored, the mode falls back to STREAM.
        assertEquals(StreamMode.STREAM, PodcastPreferences.getDefaultPlayMode(system.app));

        // commit writes synchronously, so the next read sees LATER.
        prefs.edit().putString("DEFAULT_PLAY_MODE", "LATER").commit();
        try {
            PodcastPreferences.getDefaultPlayMode(system.app);
            fail("a value that is no StreamMode name must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
