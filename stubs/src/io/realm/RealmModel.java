// Stand-in for Realm Java: in-memory database for this app (the real library can't run here).
package io.realm;

public interface RealmModel {
}
