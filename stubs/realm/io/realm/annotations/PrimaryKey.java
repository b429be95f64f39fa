/*
 * Stand-in for Realm Java's io.realm.annotations.PrimaryKey (Realm's published library is native code
 * plus a bytecode plug-in and can't run on the JVM here): marks the field by which insertOrUpdate
 * finds the stored object to replace.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
