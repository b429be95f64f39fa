/*
 * Stand-in for Realm Java's io.realm.Sort (Realm's published library is native code plus a bytecode
 * plug-in and can't run on the JVM here): the sort order RealmQuery.sort takes; ascending otherwise.
 */
package io.realm;

public enum Sort {
    DESCENDING
}
