/*
 * Stand-in for Realm Java (io.realm), which is native Android code plus a bytecode plug-in and can't
 * run on the JVM under Robolectric. This class is the storage behind it: one JSON file per
 * configuration name in the app's files folder, read when the first instance opens it and written on
 * each commit, so the data outlives a restart of the app. Gson turns the objects into rows and back.
 */
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one configuration's classes as tables of JSON rows, shared by the Realms open on the same
 * file and counted by open and release. The file is read when the store is made and handed to the
 * configuration's migration when its stored version is older and a migration is set. Each commit
 * rewrites the whole file through a temporary file.
 */
final class RealmStore {

    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .serializeSpecialFloatingPointValues()
            .create();

    // Stores with at least one open instance, by file; the last close drops the store.
    private static final Map<File, RealmStore> OPEN = new HashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    final Map<String, RealmObjectSchema> tables = new LinkedHashMap<>();
    private final File file;
    private final long version;
    private int instances;

    private RealmStore(RealmConfiguration configuration) {
        file = configuration.file;
        version = configuration.schemaVersion;
        long stored = load();
        if (stored < version && configuration.migration != null) {
            configuration.migration.migrate(new DynamicRealm(this), stored, version);
            write(file, true);
        }
    }

    static synchronized RealmStore open(RealmConfiguration configuration) {
        RealmStore store = OPEN.computeIfAbsent(configuration.file, f -> new RealmStore(configuration));
        store.instances++;
        return store;
    }

    static synchronized void release(RealmStore store) {
        if (--store.instances == 0) {
            OPEN.remove(store.file, store);
        }
    }

    static synchronized boolean delete(RealmConfiguration configuration) {
        // Open instances don't stop the delete here, unlike Realm, which throws
        // IllegalStateException while an instance of the configuration is open; such instances
        // keep their store, which later opens no longer share.
        OPEN.remove(configuration.file);
        return !configuration.file.exists() || configuration.file.delete();
    }

    /** Reads the file into the tables and returns its schema version (the current one when absent). */
    synchronized long load() {
        tables.clear();
        if (!file.exists()) {
            return version;
        }
        try {
            JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> table : root.getAsJsonObject("tables").entrySet()) {
                tables.put(table.getKey(), new RealmObjectSchema(table.getValue().getAsJsonObject()));
            }
            return root.get("version").getAsLong();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    synchronized void write(File target, boolean replace) {
        JsonObject root = new JsonObject();
        root.addProperty("version", version);
        JsonObject json = new JsonObject();
        for (Map.Entry<String, RealmObjectSchema> table : tables.entrySet()) {
            json.add(table.getKey(), table.getValue().toJson());
        }
        root.add("tables", json);
        try {
            byte[] bytes = GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
            if (!replace) {
                Files.write(target.toPath(), bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                return;
            }
            File temp = new File(target.getPath() + ".tmp");
            Files.write(temp.toPath(), bytes);
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void commit() {
        write(file, true);
    }

    /** The live objects of a model class, built from its stored rows on first use. */
    synchronized List<RealmObject> objects(Class<?> type) {
        RealmObjectSchema table = tables.computeIfAbsent(type.getSimpleName(), name -> new RealmObjectSchema());
        if (table.objects == null) {
            table.describe(type);
            table.objects = new ArrayList<>();
            for (JsonElement row : table.rows) {
                RealmObject object = (RealmObject) GSON.fromJson(row, type);
                object.store = this;
                table.objects.add(object);
            }
        }
        return table.objects;
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> snapshot(Class<E> type) {
        return new ArrayList<>((List<E>) objects(type));
    }

    /** Stores a copy of the object, in place of the one with the same primary key when update is set. */
    synchronized void put(RealmModel object, boolean update) {
        // No open transaction is checked here, unlike Realm, where a write outside a transaction
        // throws IllegalStateException.
        List<RealmObject> objects = objects(object.getClass());
        RealmObject copy = (RealmObject) GSON.fromJson(GSON.toJsonTree(object), object.getClass());
        copy.store = this;
        String key = tables.get(object.getClass().getSimpleName()).primaryKey;
        for (int i = 0; key != null && i < objects.size(); i++) {
            if (Objects.equals(value(objects.get(i), key), value(copy, key))) {
                if (!update) {
                    throw new IllegalArgumentException("Primary key value already exists: " + value(copy, key));
                }
                objects.get(i).store = null;
                objects.set(i, copy);
                return;
            }
        }
        objects.add(copy);
    }

    synchronized void remove(RealmObject object) {
        objects(object.getClass()).remove(object);
        object.store = null;
    }

    static Object value(Object object, String fieldName) {
        try {
            return field(object.getClass(), fieldName).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
    }

    static String primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field.getName();
            }
        }
        return null;
    }
}
