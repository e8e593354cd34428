// Stand-in for Realm Java: in-memory database for this app (the real library can't run here).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Live result of a query: it runs the query again when its Realm shows a newer version (see
 * Realm). Iterating goes over the rows of the moment, so deleting while iterating is safe.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm realm;
    private final RealmQuery<E> query;
    private final List<OrderedRealmCollectionChangeListener<? super RealmResults<E>>> listeners = new ArrayList<>();
    private List<E> rows;
    /** The rows listeners last saw, kept when the rows change before the next notification. */
    private List<E> notified;
    private long seen;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
        seen = realm.version();
        rows = query.rows();
    }

    private List<E> rows() {
        long version = realm.version();
        if (version != seen) {
            seen = version;
            reload();
        }
        return rows;
    }

    private void reload() {
        if (notified == null && !listeners.isEmpty()) notified = rows;
        rows = query.rows();
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    @Override
    public boolean isValid() {
        return !realm.isClosed();
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, this::rows);
    }

    /** Deletes every object in the results. */
    public boolean deleteAllFromRealm() {
        List<E> all = rows();
        if (all.isEmpty()) return false;
        realm.store.delete(all);
        reload();
        return true;
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<? super RealmResults<E>> listener) {
        rows();
        if (listeners.isEmpty()) realm.watch(this, this::deliver);
        listeners.add(listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<? super RealmResults<E>> listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            realm.unwatch(this);
            notified = null;
        }
    }

    private void deliver(Set<Object> changed) {
        List<E> before = notified != null ? notified : rows;
        notified = null;
        seen = realm.version();
        rows = query.rows();
        OrderedCollectionChangeSet changeSet = OrderedCollectionChangeSet.diff(before, rows, changed);
        if (changeSet != null) {
            for (OrderedRealmCollectionChangeListener<? super RealmResults<E>> l : new ArrayList<>(listeners)) l.onChange(this, changeSet);
        }
    }
}
