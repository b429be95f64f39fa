/*
 * Stand-in for Realm Java's io.realm.DynamicRealm (Realm's published library is native code plus a
 * bytecode plug-in and can't run on the JVM here): the stored rows by class name, as a migration sees
 * them before the model classes read them.
 */
package io.realm;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class DynamicRealm {

    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        List<DynamicRealmObject> rows = new ArrayList<>();
        for (JsonElement row : store.tables.get(className).rows) {
            rows.add(new DynamicRealmObject(row.getAsJsonObject()));
        }
        return new RealmQuery<>(rows);
    }
}
