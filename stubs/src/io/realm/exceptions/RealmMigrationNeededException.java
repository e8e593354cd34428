// Stand-in for Realm Java: in-memory database for this app (the real library can't run here).
package io.realm.exceptions;

/** Never thrown: the in-memory store has no schema versions to migrate. */
public class RealmMigrationNeededException extends RuntimeException {
}
