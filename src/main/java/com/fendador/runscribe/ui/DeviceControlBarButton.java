/*
 * Image button whose background tint follows both its enabled and selected state. Enabled and
 * selected uses the select color. Enabled and unselected clears the filter. Disabled and selected
 * uses a half-opacity copy of the select color. Disabled and unselected uses the weirdGray color
 * resource. setEnabled and setSelected each apply the same four-case table, so the tint is right
 * whichever one changes last.
 */
package com.fendador.runscribe.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.fendador.runscribe.R;

/**
 * Simple button that is tinted on enable/disable and set/unset select state
 */
public class DeviceControlBarButton extends AppCompatImageButton {

    /**
     * Zero until setSelectColor is called; the disabled variant is derived from it there.
     */
    private int mSelectColor;
    private int mDisabledSelectColor;

    public DeviceControlBarButton(Context context) {
        super(context);
    }

    public DeviceControlBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceControlBarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The superclass call comes first, so the state it records is the one the tint is chosen
        // for.
        super.setEnabled(enabled);

        if (enabled) {
            if (this.isSelected()) {
                this.getBackground().setColorFilter(mSelectColor, PorterDuff.Mode.SRC_IN);
            } else {
                this.getBackground().clearColorFilter();
            }
        } else {
            if (this.isSelected()) {
                this.getBackground().setColorFilter(mDisabledSelectColor, PorterDuff.Mode.SRC_IN);
            } else {
                this.getBackground().setColorFilter(ContextCompat.getColor(this.getContext(), R.color.weirdGray), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void setSelectColor(int color) {
        mSelectColor = color;

        // Create a disabled color (e.g. 50% opacity)
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        // The input's alpha byte is dropped and 127 of 255 used instead; e.g. 0xFF3366CC becomes
        // 0x7F3366CC.
        mDisabledSelectColor = Color.argb(127, red, green, blue);

        // Re-sends the current selection state so the four-case table runs again with the new
        // colors.
        this.setSelected(this.isSelected());
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected) {
            if (this.isEnabled()) {
                this.getBackground().setColorFilter(mSelectColor, PorterDuff.Mode.SRC_IN);
            } else {
                this.getBackground().setColorFilter(mDisabledSelectColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (this.isEnabled()) {
                this.getBackground().clearColorFilter();
            } else {
                this.getBackground().setColorFilter(ContextCompat.getColor(this.getContext(), R.color.weirdGray), PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
