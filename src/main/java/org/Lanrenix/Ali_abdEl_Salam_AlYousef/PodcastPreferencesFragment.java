/*
 * Podcast settings screen that loads its preferences from an XML resource plus shared global ones,
 * and keeps each list preference's summary showing the label of its selected entry. It listens to
 * the default shared preferences only between onResume and onPause, so summaries refresh live only
 * while the screen is visible.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference mDefaultPlayMode;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceUtils.addGlobalPrefs(this);
        // The key must name a ListPreference in the loaded screens, because onResume reads this
        // field directly.
        mDefaultPlayMode = (ListPreference)getPreferenceScreen()
                .findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the summary on each resume, because the listener only reacts to later changes and
        // would leave a stale or empty summary.
        mDefaultPlayMode.setSummary(mDefaultPlayMode.getEntry().toString());
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen yield null, which fails the instanceof check, so their changes
        // are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
