/*
 * Stand-in for Realm Java's io.realm.RealmQuery (Realm's published library is native code plus a
 * bytecode plug-in and can't run on the JVM here): each condition filters the rows read when the query
 * was made, by the named field.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Filters a list of rows taken when the query was made: each condition narrows that list in place
 * and reads the named field by reflection. Unlike Realm, whose RealmResults update live as the
 * Realm changes, findAll here returns a fixed list.
 */
public class RealmQuery<E> {

    private List<E> rows;

    RealmQuery(List<E> rows) {
        this.rows = rows;
    }

    private RealmQuery<E> filter(String fieldName, Predicate<Object> condition) {
        List<E> matching = new ArrayList<>();
        for (E row : rows) {
            if (condition.test(RealmStore.value(row, fieldName))) {
                matching.add(row);
            }
        }
        rows = matching;
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return filter(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return filter(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return filter(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return filter(fieldName, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return filter(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return filter(fieldName, v -> v != null && ((Number) v).longValue() < value);
    }

    /** Both ends are included. */
    public RealmQuery<E> between(String fieldName, long from, long to) {
        return filter(fieldName, v -> v != null && ((Number) v).longValue() >= from && ((Number) v).longValue() <= to);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> order = Comparator.comparing(row -> (Comparable) RealmStore.value(row, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        rows.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(rows);
    }

    /** Null when nothing matches. */
    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
