/*
 * Stand-in for Realm Java's io.realm.RealmObjectSchema (Realm's published library is native code plus a
 * bytecode plug-in and can't run on the JVM here). One stored class: its fields (name to nullable),
 * its primary key and its rows; the calls dao/migration/Migration.java makes change them in place.
 */
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {

    final Map<String, Boolean> fields = new LinkedHashMap<>();
    String primaryKey;
    JsonArray rows = new JsonArray();
    // The rows as model objects once the typed API has used this class; they are then what gets stored.
    List<RealmObject> objects;

    RealmObjectSchema() {
    }

    RealmObjectSchema(JsonObject json) {
        for (Map.Entry<String, JsonElement> field : json.getAsJsonObject("fields").entrySet()) {
            fields.put(field.getKey(), field.getValue().getAsBoolean());
        }
        primaryKey = json.has("primaryKey") ? json.get("primaryKey").getAsString() : null;
        rows = json.getAsJsonArray("rows");
    }

    /** Takes the fields and primary key from the model class. */
    void describe(Class<?> type) {
        fields.clear();
        for (Field field : RealmStore.fields(type)) {
            fields.put(field.getName(), !field.getType().isPrimitive());
        }
        primaryKey = RealmStore.primaryKey(type);
    }

    JsonObject toJson() {
        if (objects != null) {
            rows = new JsonArray();
            for (RealmObject object : objects) {
                rows.add(RealmStore.GSON.toJsonTree(object));
            }
        }
        JsonObject json = new JsonObject();
        json.add("fields", RealmStore.GSON.toJsonTree(fields));
        json.addProperty("primaryKey", primaryKey);
        json.add("rows", rows);
        return json;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        fields.put(fieldName, !fieldType.isPrimitive());
        for (JsonElement row : rows) {
            if (fieldType == boolean.class) {
                row.getAsJsonObject().addProperty(fieldName, false);
            } else if (fieldType.isPrimitive()) {
                row.getAsJsonObject().addProperty(fieldName, 0);
            }
        }
        return this;
    }

    // An index only speeds up queries, so there is nothing to keep for it here.
    public RealmObjectSchema addIndex(String fieldName) {
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        primaryKey = fieldName;
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public boolean isNullable(String fieldName) {
        return Boolean.TRUE.equals(fields.get(fieldName));
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        for (JsonElement row : rows) {
            row.getAsJsonObject().remove(fieldName);
        }
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        primaryKey = null;
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        fields.put(fieldName, nullable);
        return this;
    }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        return setNullable(fieldName, !required);
    }
}
