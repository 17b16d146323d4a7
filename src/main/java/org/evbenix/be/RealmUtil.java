/*
 * Manages the Bible database. It reads and writes the integer version marker kept in assets and in
 * app files, runs the migration task, and builds the default Realm configuration. The static
 * configured flag is set by createDefaultConfiguration and shared across instances, so callers can
 * skip setup once it has been done in the process. migrate finishes asynchronously and configures
 * Realm only before running its callback, so Realm should not be opened until that callback runs.
 */
package org.evbenix.be;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.evbenix.be.search.BibleIndexerService;

class RealmUtil {
    public static final String TAG = "BE";
    private static final String VERSION_CODE = "VERSION_CODE";
    private static final String VERSION_NAME = "VERSION_NAME";
    public static final String BIBLE_VERSION_FILE = "bible.version";
    public static final String BIBLE_REALM_FILE = "bible.realm";
    public static final int NOT_FOUND = -1;
    /**
     * Static, so it holds across RealmUtil instances and activity recreations in one process. It
     * is only set, to true, in createDefaultConfiguration.
     */
    private static boolean configured;
    private Context context;

    RealmUtil(Context context) {
        this.context = context;
    }

    public static boolean isConfigured() {
        return configured;
    }

    /**
     * Applies the same test as LauncherActivity.onCreate to the same "application" preferences.
     */
    boolean needsMigration() {
        SharedPreferences preferences = getSharedPreferences("application", Context.MODE_PRIVATE);
        int versionCode = preferences.getInt(VERSION_CODE, NOT_FOUND);
        int bibleVersion = readBibleVersion(true);

        boolean updated = 2 == versionCode;
        return !updated && versionCode != NOT_FOUND && bibleVersion != readBibleVersion(false);
    }

    private SharedPreferences getSharedPreferences(String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }


    /**
     * Returns NOT_FOUND when the file cannot be opened. Parsing failures also yield NOT_FOUND
     * through the stream overload.
     */
    int readBibleVersion(boolean fromAssets) {
        try (InputStream inputStream = fromAssets ? getAssets().open(BIBLE_VERSION_FILE) : new FileInputStream(new File(getFilesDir(), BIBLE_VERSION_FILE))) {
            return readBibleVersion(inputStream);
        } catch (IOException ex) {
            Log.d(TAG, "bible version not found");
            return NOT_FOUND;
        }
    }

    private File getFilesDir() {
        return context.getFilesDir();
    }

    private AssetManager getAssets() {
        return context.getAssets();
    }

    /**
     * Reads at most 12 bytes in one read call and parses them as a decimal int, so the file must
     * hold only digits, with no spaces or newline. An empty stream makes read return -1, the
     * String constructor then throws, and the catch turns that into NOT_FOUND.
     */
    private int readBibleVersion(InputStream inputStream) {
        byte[] buf = new byte[12];
        try {
            int read = inputStream.read(buf);
            return Integer.parseInt(new String(buf, 0, read));
        } catch (Exception ex) {
            // if it is not present
            ex.printStackTrace();
        }
        return NOT_FOUND;
    }

    void storeBibleVersion(int version) {
        // Append is false, so the previous value is overwritten, written as plain digits as the
        // reader expects.
        try (FileOutputStream outputStream = new FileOutputStream(new File(getFilesDir(), BIBLE_VERSION_FILE), false)) {
            outputStream.write(String.valueOf(version).getBytes());
            outputStream.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    void migrate(int assetsBibleVersion, Runnable onMigration) {
        // Only a successful task stores the new version and drops the search index. Configuration
        // and onMigration run in either case, so launching continues even after a failed
        // migration.
        new BibleMigrationAsyncTask(assetsBibleVersion, context, (result) -> {
            if (result) {
                storeBibleVersion(assetsBibleVersion);
                BibleIndexerService.deleteIndex(context);
            }
            createDefaultConfiguration();
            onMigration.run();
        }).execute();
    }


    void createDefaultConfiguration() {
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        boolean assetFile = false;
        // Treats the bundled database as present only if it opens and yields at least one byte;
        // otherwise Realm is configured without an asset file.
        try (InputStream inputStream = getAssets().open(BIBLE_REALM_FILE)) {
            assetFile = inputStream.read() != -1;
        } catch (IOException ex) {
            // the database might not exist
        }
        builder.name(BIBLE_REALM_FILE);
        if (assetFile) {
            builder.assetFile(BIBLE_REALM_FILE);
        }
        builder.migration(new RealmMigration() {
            @Override
            public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                System.out.printf("Migration needed from %d to %d\n", oldVersion, newVersion);
            }
        });

        // The stored file version doubles as the Realm schema version; for example, a file holding
        // 3 gives schemaVersion 3.
        int version = readBibleVersion(false);
        // a missing version file means schema version 0
        builder.schemaVersion(version == NOT_FOUND ? 0 : version);
        // Writing 0 keeps the file matching the schema version chosen above, so later reads return
        // 0 instead of NOT_FOUND.
        if (version == NOT_FOUND) {
            // make sure that the user's version was stored
            storeBibleVersion(0);
        }
        Realm.setDefaultConfiguration(builder.build());
        configured = true;
    }

}
