// Stand-in for Realm Java: in-memory database for this app (the real library can't run here).
package io.realm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

/**
 * One database: the stored objects of every class for one configuration name, shared by all Realm
 * instances of that name on all threads. A stored ("managed") object is an instance of the entity
 * class itself, so its plain setters write straight into the store. Writes hold the lock from
 * beginTransaction to commit or cancel; commit compares every object with its field values from
 * the last commit to find what changed, and cancel puts those values back.
 */
final class Store {
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<Object, Store> OWNER = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final RealmConfiguration configuration;
    final ReentrantLock lock = new ReentrantLock();
    volatile long version;
    private final Map<Class<?>, List<Object>> tables = new ConcurrentHashMap<>();
    private final Map<Object, Object[]> committed = new IdentityHashMap<>();
    private final List<Object> inserted = new ArrayList<>();
    private final List<Object> deleted = new ArrayList<>();

    private Store(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    static synchronized Store get(RealmConfiguration configuration) {
        Store store = STORES.get(configuration.name);
        if (store == null) STORES.put(configuration.name, store = new Store(configuration));
        return store;
    }

    static synchronized void drop(RealmConfiguration configuration) {
        Store store = STORES.remove(configuration.name);
        if (store != null) for (List<Object> table : store.tables.values()) for (Object o : table) OWNER.remove(o);
    }

    /** The store that holds this object, or null for an unmanaged or deleted one. */
    static Store of(Object o) {
        return o == null ? null : OWNER.get(o);
    }

    List<Object> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
    }

    void checkWrite() {
        if (!lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    // ---- copying in and out ----

    /**
     * Stores a copy of an unmanaged object graph. Objects already in this store are linked as they
     * are; with update, an object whose primary key is stored is written into the stored object.
     */
    @SuppressWarnings("unchecked")
    <E> E copyIn(E src, boolean update, Map<Object, Object> done) {
        if (src == null || of(src) == this) return src;
        Object target = done.get(src);
        if (target != null) return (E) target;
        Class<?> type = src.getClass();
        Field pk = primaryKey(type);
        if (pk != null) {
            Object key = read(pk, src);
            for (Object o : table(type)) if (equal(read(pk, o), key)) target = o;
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
        }
        if (target == null) {
            checkWrite();
            target = newInstance(type);
            table(type).add(target);
            OWNER.put(target, this);
            inserted.add(target);
        }
        done.put(src, target);
        for (Field f : fields(type)) {
            Object v = read(f, src);
            if (isList(f)) {
                List<Object> items = new ArrayList<>();
                if (v != null) for (Object e : (Iterable<?>) v) items.add(e instanceof RealmModel ? copyIn(e, update, done) : e);
                listOf(target, f).setItems(items);
            } else {
                write(f, target, v instanceof RealmModel ? copyIn(v, update, done) : copyValue(v));
            }
        }
        return (E) target;
    }

    /** Deep unmanaged copy of a stored object; RealmModel links and lists are copied too. */
    static Object detach(Object src, Map<Object, Object> done) {
        if (!(src instanceof RealmModel)) return src;
        Object copy = done.get(src);
        if (copy != null) return copy;
        copy = newInstance(src.getClass());
        done.put(src, copy);
        for (Field f : fields(src.getClass())) {
            Object v = read(f, src);
            if (v != null && isList(f)) {
                RealmList<Object> list = new RealmList<>();
                for (Object e : (Iterable<?>) v) list.add(detach(e, done));
                v = list;
            } else {
                v = v instanceof RealmModel ? detach(v, done) : copyValue(v);
            }
            write(f, copy, v);
        }
        return copy;
    }

    /** The managed list in this list field of a stored object, made if the field holds none. */
    @SuppressWarnings("unchecked")
    private RealmList<Object> listOf(Object owner, Field f) {
        Object v = read(f, owner);
        if (v instanceof RealmList && ((RealmList<?>) v).owner == owner) return (RealmList<Object>) v;
        RealmList<Object> list = new RealmList<>(this, owner);
        write(f, owner, list);
        return list;
    }

    // ---- deleting ----

    /**
     * Deletes just these objects (no cascade); lists drop them at once, links to them become null
     * at commit, so another thread reading during the transaction still finds the linked object.
     */
    void delete(Collection<?> objects) {
        checkWrite();
        Set<Object> dead = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object o : objects) {
            if (OWNER.get(o) == this && dead.add(o)) {
                OWNER.remove(o);
                deleted.add(o);
            }
        }
        if (dead.isEmpty()) return;
        for (List<Object> table : tables.values()) table.removeIf(dead::contains);
        for (List<Object> table : tables.values()) {
            for (Object o : table) {
                for (Field f : fields(o.getClass())) {
                    Object v = read(f, o);
                    if (v instanceof RealmList) {
                        @SuppressWarnings("unchecked") RealmList<Object> list = (RealmList<Object>) v;
                        List<Object> kept = new ArrayList<>(list.items);
                        if (kept.removeIf(dead::contains)) list.setItems(kept);
                    }
                }
            }
        }
    }

    void deleteAll() {
        List<Object> all = new ArrayList<>();
        for (List<Object> table : tables.values()) all.addAll(table);
        delete(all);
    }

    // ---- commit and cancel ----

    /**
     * Stores unmanaged objects that setters put into stored objects, then returns the objects
     * that changed since the last commit (deleted ones included), together with every object that
     * links to a changed one.
     */
    Set<Object> commit() {
        Set<Object> dead = Collections.newSetFromMap(new IdentityHashMap<>());
        dead.addAll(deleted);
        for (List<Object> table : tables.values()) {
            for (Object o : table) {
                for (Field f : fields(o.getClass())) {
                    Object v = read(f, o);
                    if (v != null && dead.contains(v)) write(f, o, null);
                }
            }
        }
        Map<Object, Object> done = new IdentityHashMap<>();
        for (List<Object> table : new ArrayList<>(tables.values())) {
            for (Object o : table) {
                for (Field f : fields(o.getClass())) {
                    Object v = read(f, o);
                    if (isList(f)) {
                        RealmList<Object> list = listOf(o, f);
                        boolean foreign = list != v;
                        List<Object> items = new ArrayList<>();
                        if (v != null) {
                            for (Object e : (Iterable<?>) v) {
                                foreign |= e instanceof RealmModel && of(e) != this;
                                items.add(e instanceof RealmModel ? copyIn(e, true, done) : e);
                            }
                        }
                        if (foreign) list.setItems(items);
                    } else if (v instanceof RealmModel && of(v) != this) {
                        write(f, o, copyIn(v, true, done));
                    }
                }
            }
        }
        Set<Object> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object o : deleted) {
            committed.remove(o);
            changed.add(o);
        }
        Map<Object, List<Object>> linkedFrom = new IdentityHashMap<>();
        for (List<Object> table : tables.values()) {
            for (Object o : table) {
                Object[] now = capture(o);
                Object[] was = committed.put(o, now);
                if (was != null && !same(was, now)) changed.add(o);
                for (Object v : now) {
                    for (Object t : v instanceof Object[] ? (Object[]) v : new Object[]{v}) {
                        if (t instanceof RealmModel) linkedFrom.computeIfAbsent(t, k -> new ArrayList<>()).add(o);
                    }
                }
            }
        }
        Deque<Object> todo = new ArrayDeque<>(changed);
        while (!todo.isEmpty()) {
            List<Object> from = linkedFrom.get(todo.pop());
            if (from != null) for (Object o : from) if (changed.add(o)) todo.push(o);
        }
        inserted.clear();
        deleted.clear();
        version++;
        return changed;
    }

    /** Puts back the state of the last commit. */
    void cancel() {
        Set<Object> added = Collections.newSetFromMap(new IdentityHashMap<>());
        added.addAll(inserted);
        for (Object o : inserted) OWNER.remove(o);
        for (List<Object> table : tables.values()) table.removeIf(added::contains);
        for (Object o : deleted) {
            if (committed.containsKey(o)) {
                OWNER.put(o, this);
                table(o.getClass()).add(o);
            }
        }
        for (Map.Entry<Object, Object[]> e : committed.entrySet()) {
            List<Field> fs = fields(e.getKey().getClass());
            for (int i = 0; i < fs.size(); i++) {
                Object v = e.getValue()[i];
                if (v instanceof Object[]) {
                    Object[] a = (Object[]) v;
                    @SuppressWarnings("unchecked") RealmList<Object> list = (RealmList<Object>) a[0];
                    list.setItems(Arrays.asList(a).subList(1, a.length));
                    v = list;
                }
                write(fs.get(i), e.getKey(), v);
            }
        }
        inserted.clear();
        deleted.clear();
    }

    /** Field values of a stored object; a list becomes {list, elements...}. */
    private static Object[] capture(Object o) {
        List<Field> fs = fields(o.getClass());
        Object[] values = new Object[fs.size()];
        for (int i = 0; i < values.length; i++) {
            Object v = read(fs.get(i), o);
            if (v instanceof RealmList) {
                Object[] items = ((RealmList<?>) v).items.toArray();
                Object[] a = new Object[items.length + 1];
                a[0] = v;
                System.arraycopy(items, 0, a, 1, items.length);
                v = a;
            }
            values[i] = v;
        }
        return values;
    }

    private static boolean same(Object[] a, Object[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            Object x = a[i], y = b[i];
            if (x instanceof Object[] && y instanceof Object[]) {
                if (!same((Object[]) x, (Object[]) y)) return false;
            } else if (x != y && (x == null || x instanceof RealmModel || x instanceof List || !x.equals(y))) {
                return false;
            }
        }
        return true;
    }

    // ---- reflection and values ----

    /** The stored fields of an entity class: all instance fields that are not transient. */
    static List<Field> fields(Class<?> type) {
        List<Field> list = FIELDS.get(type);
        if (list != null) return list;
        list = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        FIELDS.put(type, list);
        return list;
    }

    private static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static boolean hasPrimaryKey(Class<?> type) {
        return primaryKey(type) != null;
    }

    private static boolean isList(Field f) {
        return f.getType() != Object.class && f.getType().isAssignableFrom(RealmList.class);
    }

    /** The value of a named field of a stored object, as queries see it. */
    static Object get(Object o, String name) {
        for (Field f : fields(o.getClass())) if (f.getName().equals(name)) return read(f, o);
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                + o.getClass().getSimpleName() + "'.");
    }

    private static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an instance of " + type.getName(), e);
        }
    }

    private static Object copyValue(Object v) {
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof byte[]) return ((byte[]) v).clone();
        return v;
    }

    /** Equality that ignores the boxed number type; null equals only null. */
    static boolean equal(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return a.equals(b);
    }

    /** Order of query values: null first, numbers by value, strings ignoring case first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Float || a instanceof Double || b instanceof Float || b instanceof Double) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof String && b instanceof String) {
            int c = ((String) a).compareToIgnoreCase((String) b);
            return c != 0 ? c : ((String) a).compareTo((String) b);
        }
        return ((Comparable) a).compareTo(b);
    }
}
