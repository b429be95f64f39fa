/*
 * Keeps a HashMap in step with SharedPreferences, stored as Gson JSON under one key. The map is
 * loaded in the constructor and saved after each clear, put, putAll and remove. Subclasses give
 * the full map Type for deserialization.
 */
package com.fendador.scribesdk;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public abstract class SharedPreferenceDeviceStore<K, V> extends HashMap<K, V> {
  private SharedPreferences preferences;

  private final Gson gson;

  /**
   * Called from the constructor, so an override runs before the subclass's fields are set. Complex
   * key serialization lets non-string keys round-trip.
   */
  protected Gson createGson() {
    return new GsonBuilder()
      .enableComplexMapKeySerialization()
      .create();
  }

  public SharedPreferenceDeviceStore(SharedPreferences preferences) {
    this.preferences = preferences;

    gson = createGson();

    loadDevices();
  }

  private void loadDevices() {
    String json = preferences.getString("DEVICE_MAP", "");
    if (!json.isEmpty()) {
      // Uses super.putAll so loading does not write straight back.
      super.putAll((Map<? extends K, ? extends V>) gson.fromJson(json, getValueType()));
    }
  }

  private void saveDevices() {
    String json = gson.toJson(this);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("DEVICE_MAP", json);
    // apply writes to disk in the background.
    editor.apply();
  }

  @Override
  public void clear() {
    super.clear();
    saveDevices();
  }

  @Override
  public V put(K key, V value) {
    V ret = super.put(key, value);
    saveDevices();
    return ret;
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> map) {
    super.putAll(map);
    saveDevices();
  }

  @Override
  public V remove(Object key) {
    V ret = super.remove(key);
    saveDevices();
    return ret;
  }

  protected abstract Type getValueType();
}
