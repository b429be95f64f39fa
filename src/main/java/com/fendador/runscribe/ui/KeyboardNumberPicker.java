/*
 * NumberPicker subclass that attaches a text listener to any EditText child passed through its
 * three addView overrides. Typed text that parses to an integer within the min and max values
 * becomes the picker's value immediately. Text that fails to parse, or parses outside the range,
 * leaves the value unchanged.
 */
package com.fendador.runscribe.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class KeyboardNumberPicker extends NumberPicker {

    private EditText eText;

    public KeyboardNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /** Trick for making the input editable (with keyboard input) but respect min/max values. */
    @Override
    public void addView(View child) {
        super.addView(child);
        initEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        initEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        initEditText(child);
    }

    /**
     * Children that are not EditText are ignored. Each call adds another watcher, so hooking the
     * same EditText twice makes it handle every change twice.
     */
    public void initEditText(View child) {
        if (child instanceof EditText) {
            EditText selectionNumberView = (EditText) child;
            selectionNumberView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    try {
                        // Empty text or a lone sign throws NumberFormatException, which is
                        // swallowed. With range 1..10, typing "1" sets 1; typing "12" then keeps
                        // 1, because 12 is out of range.
                        int val = Integer.parseInt(s.toString());
                        if ((val < getMinValue()) || (val > getMaxValue())) {
                            // the value shall be discarded
                        } else {
                            // Only in-range values reach setValue, so the min and max rules are
                            // never passed to the picker broken.
                            setValue(val);
                        }
                    } catch (NumberFormatException e) {
                    }

                }
            });
        }
    }
}
