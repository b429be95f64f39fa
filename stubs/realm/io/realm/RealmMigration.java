/*
 * Stand-in for Realm Java's io.realm.RealmMigration (Realm's published library is native code plus a
 * bytecode plug-in and can't run on the JVM here): called when a Realm file is opened whose stored
 * schema version is older than the configuration's.
 */
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
