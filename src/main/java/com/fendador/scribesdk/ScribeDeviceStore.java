/*
 * Gives the shared-preferences device store String keys and ScribeDevice values.
 */
package com.fendador.scribesdk;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.fendador.scribesdk.model.ScribeDevice;

import java.lang.reflect.Type;

/**
 * Scribe's implementation of the device store.
 */

public class ScribeDeviceStore extends SharedPreferenceDeviceStore<String, ScribeDevice> {

    public ScribeDeviceStore(SharedPreferences sharedPreferences) {
        super(sharedPreferences);
    }

    @Override
    protected Type getValueType() {
        // An anonymous TypeToken subclass keeps the full generic type at runtime, which type
        // erasure would otherwise lose.
        return new TypeToken<SharedPreferenceDeviceStore<String, ScribeDevice>>() {
        }.getType();
    }
}
