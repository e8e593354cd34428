// Stand-in for Realm Java: in-memory database for this app (the real library can't run here).
package io.realm.internal;

/** Stand-in entities are never proxies; the entities only test for it. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
