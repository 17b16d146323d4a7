// A small stand-in for Realm Java, written for this project (Realm's native library runs only on
// Android devices).
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Conditions and sort keys over a source of objects. Field paths may follow links with dots, as
 * in "verse.id". Without a sort, results keep the source order.
 */
public class RealmQuery<E> {
    /** Supplies the objects a query runs over, read anew on each run. */
    interface Source<E> {
        List<? extends E> objects();
    }

    /** The store whose commits make results change; null for a RealmList's query. */
    final Store store;
    private final Source<E> source;
    private final List<Object[]> conditions = new ArrayList<>();
    private final List<Comparator<E>> sorts = new ArrayList<>();

    RealmQuery(Store store, Source<E> source) {
        this.store = store;
        this.source = source;
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return condition(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return condition(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return condition(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return condition(field, value, casing);
    }

    /** Ascending puts nulls first; descending is its exact reverse. */
    public RealmQuery<E> sort(String field, Sort order) {
        Comparator<E> comparator = (a, b) -> compare(Store.get(a, field), Store.get(b, field));
        sorts.add(order == Sort.DESCENDING ? Collections.reverseOrder(comparator) : comparator);
        return this;
    }

    public long count() {
        return run().size();
    }

    /** Live results: each access runs this query again on the current data. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(copy());
    }

    /** The first match, or null. */
    public E findFirst() {
        List<E> all = run();
        return all.isEmpty() ? null : all.get(0);
    }

    RealmQuery<E> copy() {
        RealmQuery<E> copy = new RealmQuery<>(store, source);
        copy.conditions.addAll(conditions);
        copy.sorts.addAll(sorts);
        return copy;
    }

    List<E> run() {
        List<E> result = new ArrayList<>();
        for (E object : source.objects()) {
            if (matches(object)) {
                result.add(object);
            }
        }
        for (Comparator<E> comparator : sorts) {
            Collections.sort(result, comparator);
        }
        return result;
    }

    private RealmQuery<E> condition(String field, Object value, Case casing) {
        // A field name is not checked until the query runs, and it is never checked when the
        // source is empty. Realm throws IllegalArgumentException for an unknown field as soon as
        // the condition is added.
        conditions.add(new Object[] {field, value, casing});
        return this;
    }

    private boolean matches(E object) {
        for (Object[] condition : conditions) {
            Object actual = Store.get(object, (String) condition[0]);
            Object wanted = condition[1];
            boolean same;
            if (actual == null || wanted == null) {
                same = actual == wanted;
            } else if (condition[2] == Case.INSENSITIVE) {
                // A value whose type differs from the field's never throws here, unlike Realm,
                // which rejects the mismatch. Such a value simply fails to match, or, with
                // INSENSITIVE, matches by text, so an int field holding 5 equals "5".
                same = actual.toString().equalsIgnoreCase(wanted.toString());
            } else if (actual instanceof Number && wanted instanceof Number) {
                same = ((Number) actual).doubleValue() == ((Number) wanted).doubleValue();
            } else {
                same = actual.equals(wanted);
            }
            if (!same) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }
}
