/*
 * Settings screen that hosts PodcastPreferencesFragment in its content container under the app
 * toolbar and closes on the up arrow, plus a static reader for the default play mode stored under
 * DEFAULT_PLAY_MODE in the default shared preferences.
 */
package com.mivorio.dev459376.app855359;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when the key is absent; a stored string that isn't a StreamMode name
     * makes valueOf throw IllegalArgumentException.
     */
    public static StreamMode getDefaultPlayMode(Context ctx) {
        StreamMode result = StreamMode.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (prefs != null) {
            result = StreamMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", StreamMode.STREAM.name()));
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Each onCreate, including after recreation, replaces whatever the container held with a
        // fresh fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = findViewById(R.id.toolbar);
        // Without a toolbar view, the action bar settings below apply to whatever action bar the
        // theme provides, if any.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up finishes the activity instead of navigating to a parent; the call still falls
                // through to the superclass.
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStop() {
        super.onStop();

        AdLoader.onActivityStop(this);
    }
}
