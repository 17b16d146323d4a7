// A small stand-in for Realm Java, written for this project (Realm's native library runs only on
// Android devices).
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The objects of one file, shared by every Realm and DynamicRealm on it. The file is JSON:
 * {"schemaVersion": n, "classes": {"fully.qualified.Class": [{field: value, ...}, ...]}}, where a
 * Date is its milliseconds, a link the index of the linked object in its class's array (or
 * null), and a RealmList an array of such indexes.
 */
final class Store {
    private static final Map<String, Store> OPEN = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    private final File file;
    final ReentrantLock lock = new ReentrantLock();
    final Map<Class<?>, List<RealmObject>> objects = new LinkedHashMap<>();
    final List<RealmResults<?>> watched = new ArrayList<>();
    volatile long version;

    private Store(File file) {
        this.file = file;
    }

    /**
     * The store of the configuration's file. A new store reads the file; a missing file is first
     * copied from the asset file, if one is named, or else created empty at the configuration's
     * schema version. With migrate, a higher configured schema version runs the migration.
     */
    static synchronized Store open(RealmConfiguration configuration, boolean migrate) {
        try {
            String path = configuration.file.getCanonicalPath();
            Store store = OPEN.get(path);
            if (store == null) {
                store = new Store(configuration.file);
                if (!configuration.file.exists() && configuration.assetFile != null) {
                    try (InputStream in = Realm.applicationContext.getAssets()
                            .open(configuration.assetFile)) {
                        Files.copy(in, configuration.file.toPath());
                    }
                }
                if (configuration.file.exists()) {
                    byte[] bytes = Files.readAllBytes(configuration.file.toPath());
                    store.read(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
                } else {
                    store.version = configuration.schemaVersion;
                    store.write(configuration.file);
                }
                OPEN.put(path, store);
            }
            // A configured version below the stored one passes silently here, while Realm refuses
            // to open such a file.
            if (migrate && configuration.schemaVersion > store.version) {
                store.lock.lock();
                try {
                    if (configuration.migration != null) {
                        configuration.migration.migrate(new DynamicRealm(store), store.version,
                                configuration.schemaVersion);
                    }
                    store.version = configuration.schemaVersion;
                    store.commit();
                } finally {
                    store.lock.unlock();
                }
            }
            return store;
        } catch (IOException | JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open " + configuration.file, e);
        }
    }

    static synchronized boolean delete(RealmConfiguration configuration) {
        try {
            // Realm refuses to delete a file while an instance on it is still open. This stub only
            // drops the cached store, so a later open reads the file afresh while any store
            // already handed out lives on.
            OPEN.remove(configuration.file.getCanonicalPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return configuration.file.delete() || !configuration.file.exists();
    }

    /** Stored fields by name: declared fields up to RealmObject, without static or transient. */
    static Map<String, Field> fields(Class<?> clazz) {
        Map<String, Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new LinkedHashMap<>();
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class;
                    c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                        field.setAccessible(true);
                        fields.put(field.getName(), field);
                    }
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    /** The value at a field path such as "verse.id"; null when a link on the way is null. */
    static Object get(Object object, String path) {
        try {
            for (String name : path.split("\\.")) {
                if (object == null) {
                    return null;
                }
                Field field = fields(object.getClass()).get(name);
                if (field == null) {
                    throw new IllegalArgumentException(
                            "No field " + name + " in " + object.getClass().getName());
                }
                object = field.get(object);
            }
            return object;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    List<RealmObject> list(Class<?> clazz) {
        List<RealmObject> list = objects.get(clazz);
        if (list == null) {
            list = new ArrayList<>();
            objects.put(clazz, list);
        }
        return list;
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new object of this store (not yet listed), with its RealmList fields empty. */
    RealmObject instantiate(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            RealmObject object = (RealmObject) constructor.newInstance();
            for (Field field : fields(clazz).values()) {
                if (field.getType() == RealmList.class) {
                    set(field, object, new RealmList<>());
                }
            }
            object.realmStore = this;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void checkInTransaction() {
        if (!lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Data can only be changed inside a transaction");
        }
    }

    void remove(RealmObject object) {
        checkInTransaction();
        List<RealmObject> list = list(object.getClass());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == object) {
                list.remove(i);
                break;
            }
        }
        // The deleted object stays in every RealmList and link field that held it for as long as
        // this store is in memory. Only write leaves it out, because it is no longer indexed.
        // Realm, by contrast, removes it from lists and sets such links to null at once.
        object.realmStore = null;
    }

    /** Saves the whole store to its file and tells the change listeners. */
    void commit() {
        write(file);
        List<RealmResults<?>> targets;
        synchronized (watched) {
            targets = new ArrayList<>(watched);
        }
        for (RealmResults<?> results : targets) {
            results.deliver();
        }
    }

    void write(File destination) {
        try {
            Map<Object, Integer> index = new IdentityHashMap<>();
            for (List<RealmObject> list : objects.values()) {
                for (int i = 0; i < list.size(); i++) {
                    index.put(list.get(i), i);
                }
            }
            JSONObject classes = new JSONObject();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : objects.entrySet()) {
                JSONArray array = new JSONArray();
                for (RealmObject object : entry.getValue()) {
                    JSONObject json = new JSONObject();
                    for (Field field : fields(entry.getKey()).values()) {
                        json.put(field.getName(), toJson(field.get(object), index));
                    }
                    array.put(json);
                }
                if (array.length() > 0) {
                    classes.put(entry.getKey().getName(), array);
                }
            }
            JSONObject root = new JSONObject();
            root.put("schemaVersion", version);
            root.put("classes", classes);
            Files.write(destination.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot write " + destination, e);
        }
    }

    private static Object toJson(Object value, Map<Object, Integer> index) {
        if (value instanceof RealmList) {
            JSONArray array = new JSONArray();
            for (Object element : (RealmList<?>) value) {
                Integer i = index.get(element);
                if (i != null) {
                    array.put(i);
                }
            }
            return array;
        }
        if (value instanceof RealmObject) {
            value = index.get(value);
        } else if (value instanceof Date) {
            value = ((Date) value).getTime();
        }
        return value == null ? JSONObject.NULL : value;
    }

    /** Builds every object first, then sets the fields, so links may form cycles. */
    private void read(JSONObject root) throws JSONException, ReflectiveOperationException {
        version = root.optLong("schemaVersion");
        JSONObject classes = root.optJSONObject("classes");
        if (classes == null) {
            return;
        }
        Map<Class<?>, JSONArray> arrays = new LinkedHashMap<>();
        for (Iterator<String> names = classes.keys(); names.hasNext(); ) {
            String name = names.next();
            Class<?> clazz = Class.forName(name);
            JSONArray array = classes.getJSONArray(name);
            for (int i = 0; i < array.length(); i++) {
                list(clazz).add(instantiate(clazz));
            }
            arrays.put(clazz, array);
        }
        for (Map.Entry<Class<?>, JSONArray> entry : arrays.entrySet()) {
            List<RealmObject> list = list(entry.getKey());
            for (int i = 0; i < list.size(); i++) {
                JSONObject json = entry.getValue().getJSONObject(i);
                for (Field field : fields(entry.getKey()).values()) {
                    if (!json.isNull(field.getName())) {
                        field.set(list.get(i), fromJson(field, json.get(field.getName())));
                    }
                }
            }
        }
    }

    private Object fromJson(Field field, Object value) throws JSONException {
        Class<?> type = field.getType();
        if (type == RealmList.class) {
            Class<?> element = (Class<?>) ((ParameterizedType) field.getGenericType())
                    .getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            RealmList<Object> list = new RealmList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(list(element).get(array.getInt(i)));
            }
            return list;
        }
        if (RealmObject.class.isAssignableFrom(type)) {
            return list(type).get(((Number) value).intValue());
        }
        if (type == Date.class) {
            return new Date(((Number) value).longValue());
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value;
        }
        Number number = (Number) value;
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        return number.doubleValue();
    }
}
