/*
 * Tests the Options screen and the Help screen, each started on its own with Robolectric instead
 * of through the launcher. The first test changes a checkbox through the settings fragment and
 * reads it back through SettingsActivity.getPreferenceValue, which is how the app reads settings.
 * The second sets up Realm itself, since no LauncherActivity runs, then binds the last row of the
 * help list by hand and checks that it shows the database version.
 */
package org.evbenix.be;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Options and Help screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

    @Test
    public void changedSettingIsWhatTheAppReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // true here is the value before any change, on a fresh install.
        assertTrue(SettingsActivity.<Boolean>getPreferenceValue("search.keepHistory", settings));
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        CheckBoxPreference keepHistory = (CheckBoxPreference) fragment.findPreference("search.keepHistory");
        // setChecked stores the new value, so the next read returns false.
        keepHistory.setChecked(false);
        assertFalse(SettingsActivity.<Boolean>getPreferenceValue("search.keepHistory", settings));
        // Another key, not touched, still gives its own true value.
        assertTrue(SettingsActivity.<Boolean>getPreferenceValue("note.deleteConfirmation", settings));
    }

    @Test
    public void helpListsRowsAndDatabaseVersions() {
        Realm.init(RuntimeEnvironment.getApplication());
        // Help reads the database, so the default Realm configuration has to exist before the
        // activity starts; the Realm stub throws IllegalStateException on getDefaultInstance when
        // init was not called.
        new RealmUtil(RuntimeEnvironment.getApplication()).createDefaultConfiguration();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The list is the first and only child of the content view.
        RecyclerView list = (RecyclerView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        assertEquals(25, adapter.getItemCount());
        // Row 24 is the last of the 25, so it is created and bound by hand without a layout pass;
        // the raw Adapter cast is what allows bindViewHolder to take the holder.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(24));
        ((RecyclerView.Adapter) adapter).bindViewHolder(holder, 24);
        String version = ((TextView) holder.itemView.findViewById(R.id.subtitle)).getText().toString();
        assertTrue(version, version.contains("DB Version: 1 in use: 0"));
    }
}
