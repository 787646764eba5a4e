/*
 * Gives every screen the same frame. setContentView(int) wraps the screen's layout in a drawer
 * layout. onCreate then installs the toolbar, sets up either the drawer list of top-level screens
 * or the Up arrow, colours the status bar and reads the toolbar colours from the theme;
 * onPostCreate hands those colours to the screen through onToolbarSwatchReady. Subclasses answer
 * the abstract questions (toolbar on, detail screen, drawer entries) that steer each step, and the
 * drawer fields are filled only when the screen's setContentView() goes through
 * setContentView(int).
 */
package com.mivorio.dev459376.app855359;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the app's screens: the toolbar, its colours from the theme, and the navigation
 * drawer that lists the top-level screens (or the Up arrow on a detail screen).
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set only when the theme has a toolbar style; onCreateOptionsMenu tints item icons only then.
     */
    private boolean hasToolbarTint;
    private int toolbarTint;
    /**
     * Colours for onToolbarSwatchReady, -1 until onCreate reads them and still -1 when the theme
     * has no toolbar style.
     */
    private int swatchColor = -1;
    private int swatchTint = -1;

    /**
     * Tells whether a screen is one of the top-level screens the drawer lists.
     */
    public static class ParentChecker {

        /**
         * Answers keyed by the activity's full class name, so each class's array is searched once
         * for the life of this checker.
         */
        private final Map<String, Boolean> reachable = new HashMap<>();

        /**
         * True when the activity's class is listed in its {@link #getParentClassNamesArray()}.
         * The screens name their navigation style ("material": the navigation drawer), which
         * reaches exactly the listed screens. The answer is kept per class.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            String className = activity.getClass().getName();
            Boolean result = reachable.get(className);
            if (result == null) {
                // The array comes from the activity being asked about, and its entries are
                // relative to its package.
                result = indexOfClass(activity, activity.getParentClassNamesArray(), className) != -1;
                reachable.put(className, result);
            }
            return result;
        }
    }

    /**
     * Position of className among the entries once the package name and a dot are put in front of
     * each; -1 for a null array or no match. With package p and entries {"Home", "News"}, the
     * class p.News gives 1.
     */
    private static int indexOfClass(MivorioActivity activity, String[] classNames, String className) {
        if (classNames != null) {
            String prefix = activity.getPackageName() + ".";
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs the screen's layout choice first; going through setContentView(int) creates
        // drawerLayout and the views that the later steps look up.
        setContentView();

        // A layout without R.id.toolbar gets no action bar; a disabled toolbar is hidden but stays
        // in the field.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }

        // Runs after setSupportActionBar, so a detail screen finds the action bar for its Up arrow
        // and the drawer toggle can attach to the toolbar.
        setUpNavigation();

        // Only screens that leave the window colour to the base, and that have a drawer, get the
        // status bar colour.
        if (!getHandleCustomWindowColor() && drawerLayout != null) {
            TypedValue value = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true)) {
                // A colour given as a resource reference is read through ContextCompat; a literal
                // colour sits in value.data.
                drawerLayout.setStatusBarBackgroundColor(value.resourceId != 0
                        ? ContextCompat.getColor(this, value.resourceId) : value.data);
            }
        }

        if (isToolbarEnabled()) {
            int color = -1;
            int tint = -1;
            // 0 means the theme has no toolbar_theme: the toolbar keeps its layout colours, no
            // tint is recorded, and both swatch values stay -1.
            int toolbarStyleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                color = ThemeUtils.getBackgroundColor(this, toolbarStyleId);
                tint = ThemeUtils.getTintColor(ThemeUtils.getBackingThemeId(this, toolbarStyleId));
                hasToolbarTint = true;
                toolbarTint = tint;
                if (toolbar != null) {
                    if (color != -1) {
                        toolbar.setBackgroundColor(color);
                    }
                    toolbar.setTitleTextColor(tint);
                    // Tinted copies replace the icons; a missing icon stays null.
                    toolbar.setNavigationIcon(tinted(toolbar.getNavigationIcon(), tint));
                    toolbar.setOverflowIcon(tinted(toolbar.getOverflowIcon(), tint));
                }
                if (drawerToggle != null) {
                    // The drawer toggle draws its own arrow, which takes the tint separately.
                    drawerToggle.getDrawerArrowDrawable().setColor(tint);
                }
            }
            swatchColor = color;
            swatchTint = tint;
        }
    }

    private static Drawable tinted(Drawable icon, int tint) {
        if (icon == null) {
            return null;
        }
        // mutate() keeps the tint off other drawables that share this icon's state, and wrap lets
        // DrawableCompat tint on older platform versions.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, tint);
        return icon;
    }

    /**
     * Sets the screen's layout inside the navigation drawer's content frame.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent; the screen's layout is attached inside the content frame, and
        // the drawer views are found before the whole tree becomes the content view, so each call
        // replaces the previous drawer layout.
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.mivorio_drawer_layout, null);
        ViewGroup content = drawerLayout.findViewById(R.id.mivorio_content);
        getLayoutInflater().inflate(layoutResID, content, true);
        drawerView = drawerLayout.findViewById(R.id.mivorio_drawer);
        drawerList = drawerLayout.findViewById(R.id.mivorio_drawer_list);
        super.setContentView(drawerLayout);
    }

    private void setUpNavigation() {
        // Without a drawer layout there is neither a drawer list nor an Up arrow.
        if (drawerLayout == null) {
            return;
        }
        if (isDetailActivity()) {
            // A detail screen goes Up to its parent instead of opening the drawer.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            return;
        }

        // Unlike in indexOfClass, the array must be non-null here; its entries give the drawer
        // both labels and targets at the same positions.
        final String[] classNames = getParentClassNamesArray();
        String[] labels = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            labels[i] = AnalyticsHelper.getActivityLabel(this, classNames[i]);
        }
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, labels));
        if (isParentReachable()) {
            // indexOfClass and the adapter share positions, so this checks this screen's own row.
            drawerList.setItemChecked(indexOfClass(this, classNames, getClass().getName()), true);
        }
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(drawerView);
                String className = getPackageName() + "." + classNames[position];
                // Picking the current screen only closes the drawer; another entry starts that
                // screen with a plain intent, which leaves this one below it on the back stack.
                if (!className.equals(MivorioActivity.this.getClass().getName())) {
                    Intent intent = new Intent();
                    intent.setClassName(MivorioActivity.this, className);
                    startActivity(intent);
                }
            }
        });

        // The toggle needs a visible toolbar; without it the drawer still opens by swiping but no
        // drawer icon is shown.
        if (toolbar != null && isToolbarEnabled()) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            // Synced here and again in onPostCreate, after the drawer's saved state is restored,
            // so the icon matches whether the drawer is open.
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        // After the screen's own onCreate, so the views it colours exist.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(swatchColor, swatchTint);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // The toggle re-reads its resources for the new configuration.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Up on a detail screen: back to the parent screen the manifest names, ending this one.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // null when the manifest names no parent; the default handling runs then.
        Intent upIntent = getSupportParentActivityIntent();
        if (upIntent == null) {
            return super.onSupportNavigateUp();
        }
        // CLEAR_TOP with SINGLE_TOP brings the running parent back and removes the screens above
        // it instead of starting a second copy; finish then ends this screen.
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(upIntent);
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes Back for itself and only closes.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Shows the title in the toolbar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With the toolbar as action bar the title goes through it; a toolbar that was never
            // made the action bar, such as a disabled one, is set directly.
            actionBar.setTitle(resId);
        } else if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /**
     * Ends creating the options menu. With {@code tintIcons} the items' icons take the toolbar's
     * tint from the theme.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // Each call wraps and tints the icons again; themes without a toolbar style leave them as
        // they are.
        if (tintIcons && hasToolbarTint) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    item.setIcon(tinted(icon, toolbarTint));
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the toolbar's colours are read from the theme ({@code R.attr.toolbar_theme}) and
     * applied to the toolbar: its background colour and the tint of its text and icons, each -1
     * when the theme sets none. Screens that colour their own views to match override it; the
     * others have nothing more to colour.
     */
    protected void onToolbarSwatchReady(int color, int tint) {
    }

    /**
     * Called when an ad is loaded again after the screen was created; this empties the ad
     * container, and the screen then loads the ad into it.
     */
    public void onDelayedAdLoad() {
        // A layout without this container makes the call do nothing.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /**
     * Sets the screen's layout (through {@link #setContentView(int)}).
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * False: the base colours the status bar from the theme's {@code colorPrimaryDark}.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True for a screen below a top-level screen: it shows the Up arrow instead of the drawer.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Checked in onCreate, setUpNavigation and onPostCreate: false hides the toolbar and skips its
     * colouring, the drawer toggle and onToolbarSwatchReady, while the drawer itself stays.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * The top-level screens the drawer lists, as class names relative to the package.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when the screen is one of the drawer's screens; the drawer then marks it.
     */
    protected abstract boolean isParentReachable();
}
