/*
 * A Realm migration callback that changes no data and only prints the old and new schema versions
 * to standard output.
 */
package org.evbenix.be;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

class LauncherMigration implements RealmMigration {
     final LauncherActivity activity;

     LauncherMigration(LauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        System.out.printf("Migration needed from %d to %d\n", oldVersion, newVersion);

    }

}
