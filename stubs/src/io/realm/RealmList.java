// Stand-in for Realm Java: in-memory database for this app (the real library can't run here).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A list field of an entity. Unmanaged it is a plain list; the list of a stored object is managed
 * (its elements are stored objects) and can be queried and observed. Every change replaces the
 * backing list, so a reader on another thread always sees a whole one.
 */
public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    volatile List<E> items = new ArrayList<>();
    final transient Store store;
    final transient Object owner;
    private final transient List<OrderedRealmCollectionChangeListener<? super RealmList<E>>> listeners = new ArrayList<>();
    private transient Realm realm;
    private transient List<Object> seen;

    public RealmList() {
        store = null;
        owner = null;
    }

    @SafeVarargs
    public RealmList(E... objects) {
        this();
        items.addAll(Arrays.asList(objects));
    }

    RealmList(Store store, Object owner) {
        this.store = store;
        this.owner = owner;
    }

    void setItems(Collection<? extends E> newItems) {
        items = new ArrayList<>(newItems);
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public E set(int location, E object) {
        List<E> next = new ArrayList<>(items);
        E old = next.set(location, object);
        items = next;
        return old;
    }

    @Override
    public void add(int location, E object) {
        List<E> next = new ArrayList<>(items);
        next.add(location, object);
        items = next;
    }

    @Override
    public E remove(int location) {
        List<E> next = new ArrayList<>(items);
        E old = next.remove(location);
        items = next;
        return old;
    }

    @Override
    public void clear() {
        items = new ArrayList<>();
    }

    @Override
    public boolean isManaged() {
        return store != null;
    }

    @Override
    public boolean isValid() {
        return store == null || Store.of(owner) == store;
    }

    public RealmQuery<E> where() {
        checkManaged();
        return new RealmQuery<>(Realm.local(store), () -> items);
    }

    /** Deletes the listed objects from the Realm and empties the list. */
    public boolean deleteAllFromRealm() {
        checkManaged();
        if (items.isEmpty()) return false;
        store.delete(items);
        items = new ArrayList<>();
        return true;
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<? super RealmList<E>> listener) {
        checkManaged();
        if (listeners.isEmpty() || realm.isClosed()) {
            seen = new ArrayList<>(items);
            realm = Realm.local(store);
            realm.watch(this, this::deliver);
        }
        listeners.add(listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<? super RealmList<E>> listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) realm.unwatch(this);
    }

    private void deliver(Set<Object> changed) {
        List<Object> now = new ArrayList<>(items);
        OrderedCollectionChangeSet changeSet = OrderedCollectionChangeSet.diff(seen, now, changed);
        seen = now;
        if (changeSet != null) for (OrderedRealmCollectionChangeListener<? super RealmList<E>> l : new ArrayList<>(listeners)) l.onChange(this, changeSet);
    }

    private void checkManaged() {
        if (store == null) throw new UnsupportedOperationException("This method is only available in managed mode.");
    }
}
