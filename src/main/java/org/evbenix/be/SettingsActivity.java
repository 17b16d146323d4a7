/*
 * Hosts the preference screen in a framework PreferenceFragment and gives the rest of the app a
 * static way to read any preference. getPreferenceValue first writes the file's defaults, so a key
 * the user never set still returns its declared value.
 */
package org.evbenix.be;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The options screen over res/xml/preferences.xml.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After a configuration change the fragment manager restores the existing fragment, and
        // adding another would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The stored value of a preference, or the default that the preferences file declares.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getPreferenceValue(String key, Context context) {
        // Writes the declared defaults once, leaving values the user already changed.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        // The cast is unchecked: a mismatched T fails at the caller's assignment, and a key absent
        // from both the store and the defaults gives null.
        return (T) PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
