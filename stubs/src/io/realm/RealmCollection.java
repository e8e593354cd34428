// Stand-in for Realm Java: in-memory database for this app (the real library can't run here).
package io.realm;

import java.util.Collection;

public interface RealmCollection<E> extends Collection<E> {
    boolean isValid();

    boolean isManaged();
}
