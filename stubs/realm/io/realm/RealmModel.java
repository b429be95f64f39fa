/*
 * Stand-in for Realm Java's io.realm.RealmModel (Realm's published library is native code plus a
 * bytecode plug-in and can't run on the JVM here): what Realm.insert and insertOrUpdate take.
 */
package io.realm;

public interface RealmModel {
}
