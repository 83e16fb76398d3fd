/*
 * Loads the preference screen from the settings XML and writes each top-level preference's stored
 * string from the default SharedPreferences into its summary, so the screen displays the saved
 * values, such as the client id.
 */
package com.alrifen.piratedice.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Settings screen: shows the values the app keeps in the default SharedPreferences under their
 * keys.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * These PreferenceActivity methods are deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceScreen screen = getPreferenceScreen();
        // Only direct children of the screen are visited; a key with no stored value shows an
        // empty summary.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference pref = screen.getPreference(i);
            pref.setSummary(prefs.getString(pref.getKey(), ""));
        }
    }
}
