package com.fendador.runscribe.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.RadioButton;

/**
 * Small helpers for views.
 */
public class ViewUtils {

    /**
     * Converts density-independent pixels to pixels with the context's display density.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static void setRadioButtonTint(RadioButton radioButton, ColorStateList tint) {
        radioButton.setButtonTintList(tint);
    }
}
