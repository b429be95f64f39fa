/*
 * Declares one callback, bind, which fills an implementer from an object of type T.
 */
package com.fendador.runscribe.activity;

public interface Bindable<T> {
    public void bind(T bindObj);
}
