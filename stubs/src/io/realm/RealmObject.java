// Stand-in for Realm Java: in-memory database for this app (the real library can't run here).
package io.realm;

import java.util.Collections;

/**
 * Base of stored entities. It keeps no state of its own (Gson reads and writes the entities);
 * whether an object is stored is looked up in Store. A deleted object counts as unmanaged.
 */
public abstract class RealmObject implements RealmModel {
    public final boolean isManaged() {
        return Store.of(this) != null;
    }

    public final boolean isValid() {
        return Store.of(this) != null;
    }

    /** Deletes this object only; links to it become null. */
    public final void deleteFromRealm() {
        Store store = Store.of(this);
        if (store == null) throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        store.delete(Collections.singletonList(this));
    }

    /** The listener runs on this thread's Looper after commits that change this object or objects it links to. */
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (!isManaged()) throw new IllegalArgumentException("Only valid managed objects can be observed.");
        Realm.watchObject(this, listener);
    }

    @SuppressWarnings("rawtypes")
    public final void removeChangeListener(RealmChangeListener listener) {
        Realm.unwatchObject(this, listener);
    }
}
