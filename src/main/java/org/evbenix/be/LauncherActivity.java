/*
 * Starts the app by initializing Realm and then, while the static configured flag is still unset,
 * comparing stored app and database version markers. Based on that comparison it either runs an
 * asynchronous migration or configures the database directly. Both paths end in launchBible, which
 * records the app version code 2 in preferences, opens BibleActivity and finishes this activity.
 * On a first run the bundled database version is written to app files first, so later launches
 * have a value to compare against.
 */
package org.evbenix.be;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import io.realm.Realm;

/**
 * Prima activitate din aplicație și cea care se ocupă cu gestionarea versiunii bazei de date.
 */
public class LauncherActivity extends AppCompatActivity {
    public static final String TAG = "BE";
    private static final String VERSION_CODE = "VERSION_CODE";
    private static final String VERSION_NAME = "VERSION_NAME";
    public static final String BIBLE_VERSION_FILE = "bible.version";
    public static final String BIBLE_REALM_FILE = "bible.realm";
    public static final int NOT_FOUND = -1;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.launcher_activity);
        preferences = getSharedPreferences("application", Context.MODE_PRIVATE);
        // Realm.init must run before RealmUtil builds any RealmConfiguration.
        Realm.init(this);
        if (!RealmUtil.isConfigured()) {
            int versionCode = preferences.getInt(VERSION_CODE, NOT_FOUND);
            RealmUtil realmUtil = new RealmUtil(this);
            int assetsBibleVersion = realmUtil.readBibleVersion(true);
            boolean updated = 2 == versionCode;
            // Migration is considered only on an upgrade: a stored version code exists and is not
            // 2, and the bundled and stored database versions differ. For example, stored code 1,
            // assets 3 and files 2 leads to a migration. launchBible then runs from the migration
            // callback, hence the return.
            if (!updated && versionCode != NOT_FOUND && assetsBibleVersion != realmUtil.readBibleVersion(false)) {
                realmUtil.migrate(assetsBibleVersion, this::launchBible);
                return;
            }
            // No stored version code means a first run, so the bundled version is recorded as the
            // current one.
            if (versionCode == NOT_FOUND) {
                realmUtil.storeBibleVersion(assetsBibleVersion);
            }
            realmUtil.createDefaultConfiguration();
        }
        launchBible();
    }

    private void launchBible() {
        // Storing code 2 makes the next launch skip the migration check.
        storeVersionInfo();
        startActivity(new Intent(this, BibleActivity.class));
        finish();
    }

    private void storeVersionInfo() {
        preferences.edit()
                .putInt(VERSION_CODE, 2)
                .putString(VERSION_NAME, "1.0.1")
                .apply();
    }


}
