// A small stand-in for Realm Java, written for this project (Realm's native library runs only on
// Android devices).
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import io.realm.annotations.PrimaryKey;

/**
 * A handle on the store of one file. Every instance on the same file shares that store; close()
 * keeps the data, so objects read through a closed instance stay usable.
 */
public final class Realm implements Closeable {
    /** Set by init: its files dir is the default directory, its assets hold asset files. */
    static volatile Context applicationContext;
    private static volatile RealmConfiguration defaultConfiguration;

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    /** Stores the application context and makes "default.realm" in its files dir the default. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return getInstance(defaultConfiguration);
    }

    /** Opens the store, copying the asset file or migrating the schema first when needed. */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(Store.open(configuration, true));
    }

    /** Deletes the file and forgets its store; true when no file is left. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return Store.delete(configuration);
    }

    public long getVersion() {
        return store.version;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> objects = (List<E>) (List<?>) store.list(clazz);
        return new RealmQuery<>(store, () -> objects);
    }

    /** A new stored object; only inside a transaction. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        store.checkInTransaction();
        E object = clazz.cast(store.instantiate(clazz));
        store.list(clazz).add(object);
        return object;
    }

    /** A new stored object with its @PrimaryKey field set; only inside a transaction. */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKey) {
        E object = createObject(clazz);
        // No check for another object with the same key, unlike Realm Java, which throws
        // RealmPrimaryKeyConstraintException on a duplicate key.
        for (Field field : Store.fields(clazz).values()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                Store.set(field, object, primaryKey);
            }
        }
        return object;
    }

    /** Deletes every object of the class; only inside a transaction. */
    public void delete(Class<? extends RealmObject> clazz) {
        store.checkInTransaction();
        for (RealmObject object : store.list(clazz)) {
            object.realmStore = null;
        }
        store.list(clazz).clear();
    }

    public void beginTransaction() {
        store.lock.lock();
    }

    /** Writes the whole store to its file, tells the change listeners and releases the lock. */
    public void commitTransaction() {
        try {
            store.commit();
        } finally {
            store.lock.unlock();
        }
    }

    /** Runs the transaction and commits it; if it throws, the lock is released, nothing written. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            // Only the lock is released: objects already added or cleared stay in the shared
            // in-memory lists, unlike Realm Java, which cancels the transaction and rolls those
            // changes back.
            store.lock.unlock();
            throw e;
        }
        commitTransaction();
    }

    public void writeCopyTo(File destination) {
        store.write(destination);
    }

    /** Keeps the data: objects and live results read through this instance stay usable. */
    @Override
    public void close() {
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
