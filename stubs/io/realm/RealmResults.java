// A small stand-in for Realm Java, written for this project (Realm's native library runs only on
// Android devices).
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Live results of a query: every access runs the query again on the current data. */
public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners =
            new ArrayList<>();
    /** The list the listeners last heard about. */
    private List<E> delivered;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int index) {
        return query.run().get(index);
    }

    @Override
    public int size() {
        return query.run().size();
    }

    /** The first element; throws IndexOutOfBoundsException when there is none. */
    public E first() {
        return get(0);
    }

    /** New live results, sorted by the field path (nulls first when ascending). */
    public RealmResults<E> sort(String field, Sort order) {
        return new RealmResults<>(query.copy().sort(field, order));
    }

    /** Heard on the main looper after each commit of the store that leaves an index to tell. */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        // Realm requires a looper thread here and calls the listener back on that thread. This
        // stub accepts any thread and always answers on the main looper.
        synchronized (listeners) {
            if (listeners.isEmpty()) {
                delivered = query.run();
                synchronized (query.store.watched) {
                    query.store.watched.add(this);
                }
            }
            listeners.add(listener);
        }
    }

    /** Called by the store at each commit, with its write lock held. */
    void deliver() {
        List<OrderedRealmCollectionChangeListener<RealmResults<E>>> targets;
        List<E> before;
        List<E> after = query.run();
        synchronized (listeners) {
            targets = new ArrayList<>(listeners);
            before = delivered;
            delivered = after;
        }
        // Every object present both before and after is reported as changed, even if no commit
        // touched it. Realm lists only the objects whose fields changed.
        OrderedCollectionChangeSet changeSet = new OrderedCollectionChangeSet(indexes(after,
                before, false), indexes(before, after, false), indexes(after, before, true));
        // Insertions and changes together cover every index of after.
        if (after.isEmpty() && changeSet.getDeletions().length == 0) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : targets) {
                listener.onChange(this, changeSet);
            }
        });
    }

    /** Indexes in list of the objects that are (or are not) in other, by identity. */
    private static int[] indexes(List<?> list, List<?> others, boolean inOther) {
        Set<Object> other = Collections.newSetFromMap(new IdentityHashMap<>());
        other.addAll(others);
        int[] found = new int[list.size()];
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            if (other.contains(list.get(i)) == inOther) {
                found[count++] = i;
            }
        }
        return Arrays.copyOf(found, count);
    }
}
