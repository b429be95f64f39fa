/*
 * Stand-in for Realm Java's io.realm.Realm. Realm's published library is native Android code plus a
 * bytecode plug-in and can't run on the JVM under Robolectric, so this small replacement keeps the
 * objects of each configuration in a file of the app's files folder (see RealmStore): the data outlives
 * a restart of the app, and a Realm opened later with the same configuration reads it back.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;

public class Realm implements Closeable {

    private static File directory;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /** Realms are kept in the files folder of the given context. */
    public static synchronized void init(Context context) {
        directory = context.getFilesDir();
    }

    static synchronized File getDirectory() {
        if (directory == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return directory;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration(RealmConfiguration) first");
        }
        return new Realm(RealmStore.open(configuration));
    }

    /** Deletes the stored file of the configuration; true when it is gone. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.delete(configuration);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store.snapshot(clazz));
    }

    /** Waits while another thread has a transaction open on the same Realm. */
    public void beginTransaction() {
        store.writeLock.lock();
        inTransaction = true;
    }

    /** Writes the Realm to its file. */
    public void commitTransaction() {
        try {
            store.commit();
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    /** Throws IllegalArgumentException when an object with the same primary key is stored. */
    public void insert(RealmModel object) {
        store.put(object, false);
    }

    /** Replaces the stored object with the same primary key, if any. */
    public void insertOrUpdate(RealmModel object) {
        store.put(object, true);
    }

    /** Fails when the destination exists. */
    public void writeCopyTo(File destination) {
        store.write(destination, false);
    }

    /** A transaction still open is cancelled: the Realm goes back to what its file holds. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (inTransaction) {
            store.load();
            inTransaction = false;
            store.writeLock.unlock();
        }
        RealmStore.release(store);
    }
}
