/*
 * Stand-in for Realm Java's io.realm.RealmObject (Realm's published library is native code plus a
 * bytecode plug-in and can't run on the JVM here): the base of the stored model classes. An object a
 * query returned belongs to its Realm: what its setters change inside a transaction is written on
 * commit.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {

    transient RealmStore store;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object is not stored in a Realm");
        }
        store.remove(this);
    }
}
