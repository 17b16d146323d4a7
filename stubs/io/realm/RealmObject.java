// A small stand-in for Realm Java, written for this project (Realm's native library runs only on
// Android devices).
package io.realm;

/**
 * Base of the model classes. The objects themselves are the stored data; the store they belong
 * to is kept in a transient field, so it is never serialized.
 */
public abstract class RealmObject {
    /** The store holding this object, or null once deleted. */
    transient Store realmStore;

    /** Removes this object from its store; only inside a transaction. */
    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object is not stored or was already deleted");
        }
        realmStore.remove(this);
    }

    /** False once the object was deleted. */
    public final boolean isValid() {
        // Unmanaged objects give false here, while in Realm they are always valid.
        return realmStore != null;
    }
}
