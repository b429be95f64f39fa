/*
 * Wraps a HashMap and emits its size on a BehaviorSubject after each put and remove, starting from
 * 0, so a new subscriber at once gets the latest size.
 */
package com.fendador.runscribe;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

public class ObservableHashMap<K, V> {

  private Map<K, V> map;
  private final Subject<Integer> subject;

  public ObservableHashMap() {
    this.map = new HashMap<>();
    this.subject = BehaviorSubject.create();
    subject.onNext(0);
  }

  public V get(K key) {
    return map.get(key);
  }

  /**
   * Edits made directly on the returned map emit nothing; only put and remove notify subscribers.
   */
  public Map<K, V> getMap() {
    return map;
  }

  public Subject<Integer> getSubject() {
    return subject;
  }

  public V put(K key, V value) {
    map.put(key, value);
    subject.onNext(map.size());
    return value;
  }

  public V remove(K key) {
    map.remove(key);
    subject.onNext(map.size());
    return null;
  }
}
