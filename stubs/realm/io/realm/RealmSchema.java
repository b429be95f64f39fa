/*
 * Stand-in for Realm Java's io.realm.RealmSchema (Realm's published library is native code plus a
 * bytecode plug-in and can't run on the JVM here): the stored classes of one Realm, by class name.
 */
package io.realm;

public class RealmSchema {

    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    public RealmObjectSchema create(String className) {
        RealmObjectSchema schema = new RealmObjectSchema();
        store.tables.put(className, schema);
        return schema;
    }

    /** Null when no class of that name is stored. */
    public RealmObjectSchema get(String className) {
        return store.tables.get(className);
    }
}
