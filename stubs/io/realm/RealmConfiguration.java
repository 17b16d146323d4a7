// A small stand-in for Realm Java, written for this project (Realm's native library runs only on
// Android devices).
package io.realm;

import java.io.File;

/** Where a store's file lives, the asset it starts from, and its schema version. */
public class RealmConfiguration {
    final File file;
    final String assetFile;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(File directory, Builder builder) {
        this.file = new File(directory, builder.name);
        this.assetFile = builder.assetFile;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    public static class Builder {
        private String name = "default.realm";
        private String assetFile;
        private File directory;
        private long schemaVersion;
        private RealmMigration migration;

        /**
         * Unlike Realm, which throws IllegalArgumentException for a null or empty name, this stub
         * stores any name as given.
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** An asset copied to the file when the file does not exist yet. */
        public Builder assetFile(String assetFile) {
            this.assetFile = assetFile;
            return this;
        }

        /** Defaults to the files dir of the context given to Realm.init. */
        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        /**
         * A negative version is accepted here, while Realm throws IllegalArgumentException for it.
         */
        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            File dir = directory;
            if (dir == null) {
                if (Realm.applicationContext == null) {
                    throw new IllegalStateException("Call Realm.init(Context) first");
                }
                dir = Realm.applicationContext.getFilesDir();
            }
            return new RealmConfiguration(dir, this);
        }
    }
}
