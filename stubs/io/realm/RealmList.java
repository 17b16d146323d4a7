// A small stand-in for Realm Java, written for this project (Realm's native library runs only on
// Android devices).
package io.realm;

import java.util.ArrayList;

/** A to-many link field: a plain list of the linked objects. */
public class RealmList<E> extends ArrayList<E> {
    /** A query over the elements of this list, in list order. */
    public RealmQuery<E> where() {
        // Unlike Realm, this never throws for an unmanaged list.
        return new RealmQuery<>(null, () -> this);
    }

    /** The first element; throws IndexOutOfBoundsException when the list is empty. */
    public E first() {
        return get(0);
    }
}
