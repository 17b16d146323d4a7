// A small stand-in for Realm Java, written for this project (Realm's native library runs only on
// Android devices).
package io.realm;

/** Indexes that changed in a live result list over one commit. */
public class OrderedCollectionChangeSet {
    /**
     * Realm Java declares this type as an interface that also offers range getters; this stub only
     * holds three index arrays.
     */
    private final int[] insertions;
    private final int[] deletions;
    private final int[] changes;

    OrderedCollectionChangeSet(int[] insertions, int[] deletions, int[] changes) {
        this.insertions = insertions;
        this.deletions = deletions;
        this.changes = changes;
    }

    /** Indexes in the new list of objects that were not there before. */
    public int[] getInsertions() {
        return insertions;
    }

    /** Indexes in the old list of objects that are gone. */
    public int[] getDeletions() {
        return deletions;
    }

    /** Indexes in the new list of objects that stayed (the commit may have changed them). */
    public int[] getChanges() {
        return changes;
    }
}
