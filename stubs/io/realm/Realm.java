package io.realm;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm's database, {@code io.realm.Realm}: Realm's native core cannot load on a JVM. Every instance
 * works on one in-memory store shared by the process. Objects copied in become managed (the store keeps its own
 * copies, found by their {@link PrimaryKey} field when they have one); queries return the stored objects;
 * {@link #copyFromRealm} gives detached deep copies. Write transactions run one at a time, and after each commit the
 * live {@link RealmResults} (those with change listeners) run their query again and notify on their looper.
 */
public class Realm implements Closeable {

    /**
     * Stored objects per class, in insertion order. Guarded by itself.
     */
    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();

    /**
     * Stored objects per class and primary key value, for the classes that have a primary key. Guarded by store.
     */
    private static final Map<Class<?>, Map<Object, RealmObject>> keys = new HashMap<>();

    private static final ReentrantLock writeLock = new ReentrantLock();

    private static final List<RealmResults<?>> liveResults = new CopyOnWriteArrayList<>();

    private static final Map<Class<?>, List<Field>> fieldsCache = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the transaction while holding the write lock, then notifies the live results. An exception thrown by the
     * transaction is rethrown, and nothing is notified.
     */
    public void executeTransaction(Transaction transaction) {
        writeLock.lock();
        try {
            transaction.execute(this);
        } finally {
            writeLock.unlock();
        }
        for (RealmResults<?> results : liveResults) {
            results.onCommitted();
        }
    }

    /**
     * Stores a copy of the object (and of the objects it links to), or updates the stored object with the same primary
     * key; returns the stored (managed) object.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (store) {
            return copyIn(object, new IdentityHashMap<>());
        }
    }

    public void insertOrUpdate(RealmObject object) {
        copyToRealmOrUpdate(object);
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        synchronized (store) {
            Map<Object, Object> copied = new IdentityHashMap<>();
            for (RealmObject object : objects) {
                copyIn(object, copied);
            }
        }
    }

    /**
     * A detached deep copy: later changes to it or to the store don't reach the other.
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        synchronized (store) {
            return copyOut(object, new IdentityHashMap<>());
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        synchronized (store) {
            Map<Object, Object> copied = new IdentityHashMap<>();
            List<E> result = new ArrayList<>();
            for (E object : objects) {
                result.add(copyOut(object, copied));
            }
            return result;
        }
    }

    /**
     * Stops the change notifications of the results made through this instance.
     */
    @Override
    public void close() {
        for (RealmResults<?> results : liveResults) {
            if (results.getRealmInstance() == this) {
                liveResults.remove(results);
            }
        }
    }

    static void register(RealmResults<?> results) {
        if (!liveResults.contains(results)) {
            liveResults.add(results);
        }
    }

    static void unregister(RealmResults<?> results) {
        liveResults.remove(results);
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
        synchronized (store) {
            List<RealmObject> objects = store.get(clazz);
            return objects == null ? new ArrayList<>() : new ArrayList<>((List<E>) objects);
        }
    }

    /**
     * Removes the objects from the store, from the lists that hold them and from the fields that link to them.
     */
    boolean delete(List<? extends RealmObject> objects) {
        synchronized (store) {
            Set<RealmObject> deleted = Collections.newSetFromMap(new IdentityHashMap<>());
            for (RealmObject object : objects) {
                List<RealmObject> stored = store.get(object.getClass());
                if (stored != null && stored.remove(object)) {
                    Field key = primaryKey(object.getClass());
                    if (key != null) {
                        keys.get(object.getClass()).remove(read(key, object));
                    }
                    object.realm = null;
                    deleted.add(object);
                }
            }
            if (!deleted.isEmpty()) {
                for (List<RealmObject> stored : store.values()) {
                    for (RealmObject object : stored) {
                        for (Field field : fields(object.getClass())) {
                            Object value = read(field, object);
                            if (value instanceof RealmList) {
                                ((RealmList<?>) value).removeIf(deleted::contains);
                            } else if (value instanceof RealmObject && deleted.contains(value)) {
                                write(field, object, null);
                            }
                        }
                    }
                }
            }
            return !deleted.isEmpty();
        }
    }

    /**
     * The value of a field, or of a dotted path of fields through links; null when a link on the way is null.
     */
    static Object getValue(Object object, String path) {
        Object value = object;
        for (String name : path.split("\\.")) {
            if (value == null) {
                return null;
            }
            value = read(field(value.getClass(), name), value);
        }
        return value;
    }

    /**
     * False when a link before the last field of the path is null.
     */
    static boolean hasValue(Object object, String path) {
        int last = path.lastIndexOf('.');
        return last < 0 || getValue(object, path.substring(0, last)) != null;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copyIn(E object, Map<Object, Object> copied) {
        if (object.realm != null) {
            return object;
        }
        Object done = copied.get(object);
        if (done != null) {
            return (E) done;
        }
        Class<?> clazz = object.getClass();
        Field key = primaryKey(clazz);
        Map<Object, RealmObject> byKey = keys.computeIfAbsent(clazz, type -> new HashMap<>());
        E target = key != null ? (E) byKey.get(read(key, object)) : null;
        if (target == null) {
            target = (E) newInstance(clazz);
            target.realm = this;
            store.computeIfAbsent(clazz, type -> new ArrayList<>()).add(target);
            if (key != null) {
                byKey.put(read(key, object), target);
            }
        }
        copied.put(object, target);
        for (Field field : fields(clazz)) {
            write(field, target, copyValueIn(read(field, object), copied));
        }
        return target;
    }

    private Object copyValueIn(Object value, Map<Object, Object> copied) {
        if (value instanceof RealmObject) {
            return copyIn((RealmObject) value, copied);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<?>) value) {
                list.add(copyValueIn(item, copied));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copyOut(E object, Map<Object, Object> copied) {
        Object done = copied.get(object);
        if (done != null) {
            return (E) done;
        }
        E copy = (E) newInstance(object.getClass());
        copied.put(object, copy);
        for (Field field : fields(object.getClass())) {
            write(field, copy, copyValueOut(read(field, object), copied));
        }
        return copy;
    }

    private Object copyValueOut(Object value, Map<Object, Object> copied) {
        if (value instanceof RealmObject) {
            return copyOut((RealmObject) value, copied);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<?>) value) {
                list.add(copyValueOut(item, copied));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /**
     * The persisted fields of an entity class and its superclasses below RealmObject: not static, not transient, not
     * a computed back link.
     */
    private static List<Field> fields(Class<?> clazz) {
        synchronized (fieldsCache) {
            List<Field> fields = fieldsCache.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> type = clazz; type != RealmObject.class && type != Object.class; type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                                && !field.isAnnotationPresent(LinkingObjects.class)) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                fieldsCache.put(clazz, fields);
            }
            return fields;
        }
    }

    private static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field not found: " + clazz.getSimpleName() + "." + name);
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
