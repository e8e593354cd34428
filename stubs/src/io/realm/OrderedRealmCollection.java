// Stand-in for Realm Java: in-memory database for this app (the real library can't run here).
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E>, RealmCollection<E> {
}
