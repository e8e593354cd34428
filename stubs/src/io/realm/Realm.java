// Stand-in for Realm Java: in-memory database for this app (the real library can't run here).
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * A thread's handle on one database (see Store); getInstance on the same thread returns the same,
 * reference-counted instance. On a thread with a Looper, results see other threads' commits only
 * when the change listeners run there (posted after each commit), so listeners get change sets
 * that match what the results showed before; the thread's own commits are visible at once. On a
 * thread without a Looper, results see every commit when next read.
 */
public class Realm {
    private static final List<Realm> OPEN = new ArrayList<>();
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "realm-async");
        t.setDaemon(true);
        return t;
    });
    private static RealmConfiguration defaultConfiguration;

    final Store store;
    /**
     * Only listener bookkeeping uses this thread. Calling the instance from another thread raises
     * nothing here, unlike Realm, which throws IllegalStateException for access from the wrong
     * thread.
     */
    private final Thread thread = Thread.currentThread();
    private final Handler handler;
    private int refs;
    private volatile boolean closed;
    private volatile long version;
    private Set<Object> pending = newIdentitySet();
    private boolean posted;
    private final Map<Object, Consumer<Set<Object>>> collections = new IdentityHashMap<>();
    private final Map<Object, List<RealmChangeListener<Object>>> objects = new IdentityHashMap<>();

    private Realm(Store store) {
        this.store = store;
        Looper looper = Looper.myLooper();
        handler = looper == null ? null : new Handler(looper);
        version = store.version;
    }

    /** Nothing to set up for the in-memory store. */
    public static void init(Context context) {
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        // Realm.init in this stub leaves the default configuration unset, so this throws until
        // setDefaultConfiguration is called. In Realm, init already sets a default configuration.
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (OPEN) {
            Realm realm = local(Store.get(configuration));
            realm.refs++;
            return realm;
        }
    }

    /** This thread's instance on the store, opened without a reference if there is none. */
    static Realm local(Store store) {
        synchronized (OPEN) {
            for (Realm r : OPEN) if (r.store == store && r.thread == Thread.currentThread()) return r;
            Realm realm = new Realm(store);
            OPEN.add(realm);
            return realm;
        }
    }

    /** Drops the stored data of this configuration. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // The data is dropped and true is returned even while instances on this configuration are
        // still open, unlike Realm, which throws IllegalStateException in that case.
        Store.drop(configuration);
        return true;
    }

    public void close() {
        synchronized (OPEN) {
            if (closed || --refs > 0) return;
            closed = true;
            OPEN.remove(this);
        }
        if (thread == Thread.currentThread() && store.lock.isHeldByCurrentThread()) cancelTransaction();
        collections.clear();
        objects.clear();
    }

    /**
     * This is package-private here, unlike the public Realm.isClosed.
     */
    boolean isClosed() {
        return closed;
    }

    /** The store version this instance shows (see the class comment). */
    long version() {
        return handler == null ? store.version : version;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, () -> store.table(clazz));
    }

    // ---- transactions ----

    public void beginTransaction() {
        if (store.lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.lock.lock();
    }

    public void commitTransaction() {
        store.checkWrite();
        Set<Object> changed;
        try {
            changed = store.commit();
        } finally {
            store.lock.unlock();
        }
        List<Realm> open;
        synchronized (OPEN) {
            open = new ArrayList<>(OPEN);
        }
        for (Realm r : open) if (r.store == store) r.committed(changed);
    }

    public void cancelTransaction() {
        store.checkWrite();
        try {
            store.cancel();
        } finally {
            store.lock.unlock();
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (store.lock.isHeldByCurrentThread()) cancelTransaction();
            throw e;
        }
    }

    /** Runs the transaction on a background thread with its own instance. */
    public RealmAsyncTask executeTransactionAsync(final Transaction transaction) {
        final RealmConfiguration configuration = store.configuration;
        ASYNC.execute(() -> {
            Realm realm = getInstance(configuration);
            try {
                realm.executeTransaction(transaction);
            } catch (Throwable e) {
                Log.e("Realm", "Async transaction failed", e);
            } finally {
                realm.close();
            }
        });
        // This handle offers no cancel, unlike Realm's RealmAsyncTask, so a queued transaction
        // cannot be stopped. A failure is only logged.
        return new RealmAsyncTask() {
        };
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    // ---- copying and deleting ----

    public <E extends RealmModel> E copyToRealm(E object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        store.checkWrite();
        return store.copyIn(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        store.checkWrite();
        if (!Store.hasPrimaryKey(object.getClass())) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return store.copyIn(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E object : objects) out.add(copyToRealmOrUpdate(object));
        return out;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkDetachable(realmObject);
        return (E) Store.detach(realmObject, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> out = new ArrayList<>();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (E o : realmObjects) {
            checkDetachable(o);
            out.add((E) Store.detach(o, done));
        }
        return out;
    }

    private static void checkDetachable(Object o) {
        if (o == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        if (Store.of(o) == null) throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.delete(new ArrayList<>(store.table(clazz)));
    }

    public void deleteAll() {
        store.deleteAll();
    }

    // ---- change notifications ----

    /** Called after a commit on any thread: this thread's listeners run later on its Looper. */
    private void committed(Set<Object> changed) {
        if (handler == null || closed) return;
        synchronized (this) {
            pending.addAll(changed);
            if (thread == Thread.currentThread()) version = store.version;
            if (posted) return;
            posted = true;
        }
        handler.post(this::notifyListeners);
    }

    private void notifyListeners() {
        Set<Object> changed;
        synchronized (this) {
            posted = false;
            changed = pending;
            pending = newIdentitySet();
            version = store.version;
        }
        if (closed) return;
        for (Consumer<Set<Object>> c : new ArrayList<>(collections.values())) c.accept(changed);
        for (Map.Entry<Object, List<RealmChangeListener<Object>>> e : new ArrayList<>(objects.entrySet())) {
            Object o = e.getKey();
            if (!changed.contains(o)) continue;
            for (RealmChangeListener<Object> l : new ArrayList<>(e.getValue())) l.onChange(o);
            if (Store.of(o) == null) objects.remove(o);
        }
    }

    /** Live collections with listeners: told the changed objects at each notification. */
    void watch(Object collection, Consumer<Set<Object>> onChange) {
        collections.put(collection, onChange);
    }

    void unwatch(Object collection) {
        collections.remove(collection);
    }

    @SuppressWarnings("unchecked")
    static void watchObject(Object object, RealmChangeListener<?> listener) {
        Realm realm = local(Store.of(object));
        realm.objects.computeIfAbsent(object, k -> new ArrayList<>()).add((RealmChangeListener<Object>) listener);
    }

    static void unwatchObject(Object object, RealmChangeListener<?> listener) {
        List<Realm> open;
        synchronized (OPEN) {
            open = new ArrayList<>(OPEN);
        }
        for (Realm r : open) {
            if (r.thread != Thread.currentThread()) continue;
            List<RealmChangeListener<Object>> list = r.objects.get(object);
            if (list != null && list.remove(listener) && list.isEmpty()) r.objects.remove(object);
        }
    }

    static Set<Object> newIdentitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }
}
