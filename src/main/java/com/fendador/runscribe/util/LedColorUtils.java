/*
 * Translates a sensor LED colour code (four colours plus the unknown code 0x00) into what the app
 * shows or sends: a localized name, a colour int from resources, a lowercase server name, and
 * device or icon drawables. getLEDColorKey goes the other way, turning an exact RGB triple into a
 * code that the other methods accept. The drawable lookups pick a per-hardware-version helper that
 * maps the code to a resource ID, then load it through ResourcesCompat, and unknown codes fall
 * back to an "off" or plain image. No state is kept and every method is static.
 */
package com.fendador.runscribe.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.fendador.runscribe.R;
import com.fendador.scribesdk.model.HardwareVersion;

import java.util.Arrays;

public class LedColorUtils {
    /**
     * Codes 0x01 to 0x04 name the four LED colours, and 0x00 is what getLEDColorKey returns when
     * nothing matches; each switch below sends 0x00 and any other unlisted value to its fallback.
     */
    public static final int YELLOW_COLOR_CODE = 0x02;
    public static final int GREEN_COLOR_CODE = 0x01;
    public static final int BLUE_COLOR_CODE = 0x03;
    public static final int PURPLE_COLOR_CODE = 0x04;
    public static final int UNKNOWN_COLOR_CODE = 0x00;

    /**
     * Returns the localized colour name, or the literal "Unknown" (not a string resource, so never
     * translated) for any code outside the four colours, e.g. 0x00 or 0x07.
     */
    public static String getColorName(Context context, int ledColorKey) {
        String cn = "Unknown";

        switch (ledColorKey) {
            case YELLOW_COLOR_CODE:
                cn = context.getString(R.string.led_color_yellow);
                break;

            case GREEN_COLOR_CODE:
                cn = context.getString(R.string.led_color_green);
                break;

            case BLUE_COLOR_CODE:
                cn = context.getString(R.string.led_color_blue);
                break;

            case PURPLE_COLOR_CODE:
                cn = context.getString(R.string.led_color_purple);
                break;
        }

        return cn;
    }

    /**
     * onDevice picks between the device-variant and app-variant colour resource for the same code.
     * Unknown codes ignore onDevice and always give the app white colour, so the starting 0x000000
     * is always overwritten by the switch.
     */
    public static int getColorHex(Context context, int ledColorKey, boolean onDevice) {
        int colorHex = 0x000000;

        Resources res = context.getResources();

        switch (ledColorKey) {
            case YELLOW_COLOR_CODE:
                colorHex = ResourcesCompat.getColor(res, onDevice ? R.color.led_yellow_device : R.color.led_yellow_app, null);
                break;

            case GREEN_COLOR_CODE:
                colorHex = ResourcesCompat.getColor(res , onDevice ? R.color.led_green_device : R.color.led_green_app, null);
                break;

            case BLUE_COLOR_CODE:
                colorHex = ResourcesCompat.getColor(res , onDevice ? R.color.led_blue_device : R.color.led_blue_app, null);
                break;

            case PURPLE_COLOR_CODE:
                colorHex = ResourcesCompat.getColor(res , onDevice ? R.color.led_purple_device : R.color.led_purple_app, null);
                break;

            default:
                colorHex = ResourcesCompat.getColor(res, R.color.led_white_app, null);
                break;
        }

        return colorHex;
    }

    /**
     * Matches only exact channel values in red, green, blue order: (0,255,0) gives GREEN 0x01,
     * (255,255,0) YELLOW 0x02, (0,0,255) BLUE 0x03 and (255,0,255) PURPLE 0x04. Anything else,
     * even (254,255,0), gives UNKNOWN 0x00.
     */
    public static int getLEDColorKey(int red, int green, int blue) {
        int[] keys = {red, green, blue};
        int colorCode = UNKNOWN_COLOR_CODE;

        if (Arrays.equals(keys, new int[]{0, 255, 0})) {
            colorCode = GREEN_COLOR_CODE;
        } else if (Arrays.equals(keys, new int[]{255, 255, 0})) {
            colorCode = YELLOW_COLOR_CODE;
        } else if (Arrays.equals(keys, new int[]{0, 0, 255})) {
            colorCode = BLUE_COLOR_CODE;
        } else if (Arrays.equals(keys, new int[]{255, 0, 255})) {
            colorCode = PURPLE_COLOR_CODE;
        }

        return colorCode;
    }

    /**
     * Chooses the image set by hardware version: V1_0, V1_5, V2_0 and any unlisted version use the
     * 1.5 images, while V3_0 and V4_0 have their own. version must not be null, since a switch on
     * a null enum throws NullPointerException.
     */
    public static Drawable getRunscribeDrawable(Context context, int ledColorKey, HardwareVersion version) {
        int resourceId;

        switch (version) {
            case SCRIBE_HW_V1_0:
                resourceId = getV2RunscribeDrawableId(ledColorKey);
                break;

            case SCRIBE_HW_V1_5:
            case SCRIBE_HW_V2_0:
                resourceId = getV2RunscribeDrawableId(ledColorKey);
                break;

            case SCRIBE_HW_V3_0:
                resourceId = getV3RunscribeDrawableId(ledColorKey);
                break;

            case SCRIBE_HW_V4_0:
                resourceId = getV4RunscribeDrawableId(ledColorKey);
                break;

            default:
                resourceId = getV2RunscribeDrawableId(ledColorKey);
        }

        return ResourcesCompat.getDrawable(context.getResources(), resourceId, null);
    }

    /**
     * A null version or one below V1_5 always gets the plain connected icon whatever the colour;
     * from V1_5 up the code picks a tinted icon, with unknown codes falling back to the plain one.
     */
    public static Drawable getRunScribeIconDrawable(Context context, int ledColorKey, HardwareVersion version) {
        int resourceId;

        if (version == null || !version.isAtLeast(HardwareVersion.SCRIBE_HW_V1_5)) {
            resourceId = R.drawable.ic_runscribe_connected;
        } else {
            switch (ledColorKey) {
                case YELLOW_COLOR_CODE:
                    resourceId = R.drawable.ic_runscribe_connected_yellow;
                    break;

                case GREEN_COLOR_CODE:
                    resourceId = R.drawable.ic_runscribe_connected_green;
                    break;

                case BLUE_COLOR_CODE:
                    resourceId = R.drawable.ic_runscribe_connected_blue;
                    break;

                case PURPLE_COLOR_CODE:
                    resourceId = R.drawable.ic_runscribe_connected_purple;
                    break;

                default:
                    resourceId = R.drawable.ic_runscribe_connected;
            }
        }

        return ResourcesCompat.getDrawable(context.getResources(), resourceId, null);
    }

    /**
     * Takes the version as a string rather than an enum. Null or the V1_0 version string returns
     * the 1.0 "off" image at once without reading the colour; any other string gets the 1.5 blank
     * image in the given colour, or the 1.5 "off" image for unknown codes.
     */
    public static Drawable getBlankRunscribeDrawable(Context context, int ledColorKey, String deviceVersion) {
        int resourceId;
        Resources r = context.getResources();

        if (deviceVersion == null || deviceVersion.equals(HardwareVersion.SCRIBE_HW_V1_0.getVersion())) {
            resourceId = R.drawable.runscribe_1_0_off;

            return ResourcesCompat.getDrawable(r, resourceId, null);
        }

        switch (ledColorKey) {
            case YELLOW_COLOR_CODE:
                resourceId = R.drawable.runscribe_1_5_blank_yellow;

                break;

            case GREEN_COLOR_CODE:
                resourceId = R.drawable.runscribe_1_5_blank_green;

                break;

            case BLUE_COLOR_CODE:
                resourceId = R.drawable.runscribe_1_5_blank_blue;

                break;

            case PURPLE_COLOR_CODE:
                resourceId = R.drawable.runscribe_1_5_blank_purple;

                break;

            default:
                resourceId = R.drawable.runscribe_1_5_off;

                HardwareVersion version = HardwareVersion.fromVersionString(deviceVersion);

                switch (version) {
                    case SCRIBE_HW_V2_0:
                    case SCRIBE_HW_V3_0:
                    case SCRIBE_HW_V4_0:
                        break;
                }
        }

        return ResourcesCompat.getDrawable(context.getResources(), resourceId, null);
    }

    /**
     * Used for V1_0, V1_5, V2_0 and unlisted versions in getRunscribeDrawable.
     */
    private static int getV2RunscribeDrawableId(int ledColorKey) {
        int resourceId;

        switch (ledColorKey) {
            case YELLOW_COLOR_CODE:
                resourceId = R.drawable.runscribe_1_5_yellow;
                break;

            case GREEN_COLOR_CODE:
                resourceId = R.drawable.runscribe_1_5_green;
                break;

            case BLUE_COLOR_CODE:
                resourceId = R.drawable.runscribe_1_5_blue;
                break;

            case PURPLE_COLOR_CODE:
                resourceId = R.drawable.runscribe_1_5_purple;
                break;

            default:
                resourceId = R.drawable.runscribe_1_5_off;
        }

        return resourceId;
    }

    /**
     * Same mapping shape as the 1.5 helper; each helper has its own "off" image for unknown codes,
     * so a new colour code needs a case in all three helpers.
     */
    private static int getV3RunscribeDrawableId(int ledColorKey) {
        int resourceId;

        switch (ledColorKey) {
            case YELLOW_COLOR_CODE:
                resourceId = R.drawable.runscribe_3_0_yellow;
                break;

            case GREEN_COLOR_CODE:
                resourceId = R.drawable.runscribe_3_0_green;
                break;

            case BLUE_COLOR_CODE:
                resourceId = R.drawable.runscribe_3_0_blue;
                break;

            case PURPLE_COLOR_CODE:
                resourceId = R.drawable.runscribe_3_0_purple;
                break;

            default:
                resourceId = R.drawable.runscribe_3_0_off;
        }

        return resourceId;
    }

    private static int getV4RunscribeDrawableId(int ledColorKey) {
        int resourceId;

        switch (ledColorKey) {
            case YELLOW_COLOR_CODE:
                resourceId = R.drawable.runscribe_4_0_yellow;
                break;

            case GREEN_COLOR_CODE:
                resourceId = R.drawable.runscribe_4_0_green;
                break;

            case BLUE_COLOR_CODE:
                resourceId = R.drawable.runscribe_4_0_blue;
                break;

            case PURPLE_COLOR_CODE:
                resourceId = R.drawable.runscribe_4_0_purple;
                break;

            default:
                resourceId = R.drawable.runscribe_4_0_off;
        }

        return resourceId;
    }

    /**
     * Returns a fixed lowercase English name that does not change with locale, unlike
     * getColorName; unknown codes give null, so callers must handle a missing colour.
     */
    public static String getServerColorName(Context context, int ledColorKey) {
        String ledColor;

        switch (ledColorKey) {
            case GREEN_COLOR_CODE:
                ledColor = "green";
                break;

            case YELLOW_COLOR_CODE:
                ledColor = "yellow";
                break;

            case BLUE_COLOR_CODE:
                ledColor = "blue";
                break;

            case PURPLE_COLOR_CODE:
                ledColor = "purple";
                break;

            default:
                ledColor = null;
        }

        return ledColor;
    }
}
