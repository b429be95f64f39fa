/*
 * Stand-in for Realm Java's io.realm.RealmResults (Realm's published library is native code plus a
 * bytecode plug-in and can't run on the JVM here): the objects a query found, as a list.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** Throws IndexOutOfBoundsException when there are no results. */
    public E first() {
        return objects.get(0);
    }

    /** Deletes every object found from the Realm. */
    public void deleteAllFromRealm() {
        for (E object : objects) {
            ((RealmObject) object).deleteFromRealm();
        }
        objects.clear();
    }
}
