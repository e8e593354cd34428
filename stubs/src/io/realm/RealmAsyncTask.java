// Stand-in for Realm Java: in-memory database for this app (the real library can't run here).
package io.realm;

/** Handle of a transaction started by Realm.executeTransactionAsync; callers ignore it. */
public interface RealmAsyncTask {
}
