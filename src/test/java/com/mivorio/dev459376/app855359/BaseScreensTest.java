/*
 * Robolectric tests of what every screen shares: each builds a real activity, finds the toolbar,
 * drawer list and navigation button by view id or by searching the toolbar's children, and checks
 * titles, the drawer's entries and checked row, and what a click on the navigation button starts.
 * Drawer openings and closings are animated, so settle must run after each one before isDrawerOpen
 * is read. The last test reads Glide's module list from the merged manifest.
 */
package com.mivorio.dev459376.app855359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens' base: toolbar title, navigation drawer, Up arrow, the ad stand-in's callback. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own driver; only its app
     * context is used here.
     */
    private final SystemDriver system = new SystemDriver();

    private static String title(Activity activity) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    private static List<String> drawerLabels(Activity activity) {
        ListView list = activity.findViewById(R.id.mivorio_drawer_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are turned into strings, so the labels are whatever the items'
            // toString gives.
            labels.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return labels;
    }

    /** The toolbar's navigation button (drawer toggle or Up arrow). */
    private static View navigationButton(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The button is recognised as the ImageButton child that holds the toolbar's
            // navigation icon, compared by identity.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                return child;
            }
        }
        throw new AssertionError("No navigation button");
    }

    /** Lets the drawer's slide animation run to its end. */
    private static void settle(DrawerLayout drawer) {
        // Runs a second of main-looper time so the slide's frames are processed, then asks the
        // drawer to finish its scroll and runs whatever that posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listScreenShowsTitleAndDrawerOfTopLevelScreens() {
        Podcast34651 activity = Robolectric.buildActivity(Podcast34651.class).setup().get();

        assertEquals("Podcast", title(activity));
        assertEquals(Arrays.asList("Podcast", "About", "News", "Contact"), drawerLabels(activity));
        ListView list = activity.findViewById(R.id.mivorio_drawer_list);
        // Position 0, Podcast, is checked on the list screen itself.
        assertEquals(0, list.getCheckedItemPosition());

        DrawerLayout drawer = activity.findViewById(R.id.mivorio_drawer_layout);
        navigationButton(activity).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Back closes the open drawer, not the screen.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void drawerOpensEachWebScreenWithItsTitle() {
        Podcast34651 activity = Robolectric.buildActivity(Podcast34651.class).setup().get();
        ListView list = activity.findViewById(R.id.mivorio_drawer_list);
        Class<?>[] screens = {Website636303.class, Website636306.class, Website636307.class};
        String[] titles = {"About", "News", "Contact"};

        for (int i = 0; i < screens.length; i++) {
            // Drawer positions are offset by one, since position 0 is the list screen.
            list.performItemClick(null, i + 1, i + 1);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());

            // Each screen is built from the intent the click started, so any extras it carries
            // reach the new screen.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            assertEquals(titles[i], title(screen));
            assertEquals(Arrays.asList("Podcast", "About", "News", "Contact"), drawerLabels(screen));
            // Each screen checks its own drawer entry, so the checked position matches its index.
            assertEquals(i + 1, ((ListView) screen.findViewById(R.id.mivorio_drawer_list)).getCheckedItemPosition());
        }

        // Choosing the screen already showing only closes the drawer.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void episodeScreenShowsUpArrowThatGoesBackToTheList() {
        // TRACK_INDEX 0 opens the first episode directly, without the list screen.
        Intent intent = new Intent(system.app, Podcast34651_Episode.class).putExtra("TRACK_INDEX", 0);
        Podcast34651_Episode episode = Robolectric.buildActivity(Podcast34651_Episode.class, intent).setup().get();

        assertEquals("Podcast", title(episode));
        DrawerLayout drawer = episode.findViewById(R.id.mivorio_drawer_layout);
        // The drawer is locked closed here, so the navigation icon acts as the Up arrow.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        assertNotNull(((Toolbar) episode.findViewById(R.id.toolbar)).getNavigationIcon());

        navigationButton(episode).performClick();

        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast34651.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP brings the list screen already in the task to the front, closing what is above
        // it, instead of stacking a second list.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The episode screen also finishes itself.
        assertTrue(episode.isFinishing());
    }

    @Test
    public void glideTakesTheAppsModuleFromTheManifest() {
        // ManifestParser reads the GlideModule entries declared in the manifest's meta-data;
        // exactly one, the app's GlideConfiguration, must be found.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
