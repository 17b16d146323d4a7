// A small stand-in for Realm Java, written for this project (Realm's native library runs only on
// Android devices).
package io.realm;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reads a store by class and field names. Opening one runs no migration. */
public class DynamicRealm implements Closeable {
    private final Store store;

    DynamicRealm(Store store) {
        this.store = store;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(Store.open(configuration, false));
    }

    public long getVersion() {
        return store.version;
    }

    /** A query over the objects whose class has this simple name, e.g. "Note". */
    public RealmQuery<DynamicRealmObject> where(String className) {
        return new RealmQuery<>(store, () -> {
            List<DynamicRealmObject> all = new ArrayList<>();
            for (Map.Entry<Class<?>, List<RealmObject>> e : store.objects.entrySet()) {
                if (e.getKey().getSimpleName().equals(className)) {
                    for (RealmObject o : e.getValue()) {
                        all.add(new DynamicRealmObject(o));
                    }
                }
            }
            return all;
        });
    }

    /** Keeps the data: objects read stay usable. */
    @Override
    public void close() {
    }
}
