/*
 * Stand-in for Realm Java's io.realm.DynamicRealmObject (Realm's published library is native code plus
 * a bytecode plug-in and can't run on the JVM here): one stored row, written by field name.
 */
package io.realm;

import com.google.gson.JsonObject;

public class DynamicRealmObject {

    private final JsonObject row;

    DynamicRealmObject(JsonObject row) {
        this.row = row;
    }

    public void setString(String fieldName, String value) {
        row.addProperty(fieldName, value);
    }
}
