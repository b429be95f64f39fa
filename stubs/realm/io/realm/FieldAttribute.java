/*
 * Stand-in for Realm Java's io.realm.FieldAttribute (Realm's published library is native code plus a
 * bytecode plug-in and can't run on the JVM here): the attributes RealmObjectSchema.addField takes.
 * The project passes none.
 */
package io.realm;

public enum FieldAttribute {
}
