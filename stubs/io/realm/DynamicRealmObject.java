// A small stand-in for Realm Java, written for this project (Realm's native library runs only on
// Android devices).
package io.realm;

import java.util.Date;

/** Reads a stored object's fields by name. */
public class DynamicRealmObject {
    final RealmObject object;

    DynamicRealmObject(RealmObject object) {
        this.object = object;
    }

    /** The linked object, or null. */
    public DynamicRealmObject getObject(String field) {
        Object value = Store.get(object, field);
        return value == null ? null : new DynamicRealmObject((RealmObject) value);
    }

    public int getInt(String field) {
        return ((Number) Store.get(object, field)).intValue();
    }

    public Date getDate(String field) {
        return (Date) Store.get(object, field);
    }

    public String getString(String field) {
        return (String) Store.get(object, field);
    }
}
