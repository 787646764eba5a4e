/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * set to the label of its chosen entry. The play-mode summary is set on resume, and a change
 * listener on the default shared preferences updates summaries while the fragment is resumed.
 */
package com.mivorio.dev459376.app855359;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so changes are watched only while the screen is
        // in front.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on onCreatePreferences having run first; playModePreference is null until then.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // Set up a listener whenever a key changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key){
        // findPreference returns null for keys not on this screen, and the instanceof check
        // filters those out.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // getEntry gives the display label for the stored value.
            pref.setSummary(listPref.getEntry());
        }
    }

}
