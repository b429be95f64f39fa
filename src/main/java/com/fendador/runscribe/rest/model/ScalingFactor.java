/*
 * Stores a scaling value for one foot and placement as the lowercase strings the server uses,
 * converting from and back to the Foot and Placement enums through the ServerDevice constants.
 * Equality and hash code depend only on foot and placement. Two factors for the same spot with
 * different values are therefore equal, and hash-based collections treat them as one entry.
 */
package com.fendador.runscribe.rest.model;

import com.google.gson.annotations.SerializedName;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;

/**
 * Scaling factor for a foot and placement.
 */
public class ScalingFactor {

    @SerializedName("foot")
    private String foot;

    @SerializedName("placement")
    private String placement;

    @SerializedName("value")
    private double value;

    public ScalingFactor(Foot foot, Placement placement) {
        // Starts the value at 0.0.
        this(foot, placement, 0.0);
    }

    public ScalingFactor(Foot foot, Placement placement, double value) {
        // Lowercased to match the server strings in ServerDevice, e.g. Foot.LEFT becomes "left";
        // the sacral placement is the server's "sacrum".
        this.foot = foot.name().toLowerCase();
        this.placement = placement == Placement.SACRAL ? ServerDevice.PLACEMENT_SACRAL : placement.name().toLowerCase();
        this.value = value;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScalingFactor that = (ScalingFactor) o;

        if (foot != null ? !foot.equals(that.foot) : that.foot != null) return false;
        if (placement != null ? !placement.equals(that.placement) : that.placement != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = foot != null ? foot.hashCode() : 0;
        result = 31 * result + (placement != null ? placement.hashCode() : 0);
        return result;
    }

    public Foot getFoot() {
        // Only the exact strings left and right are recognized. Any other stored string gives
        // Foot.UNKNOWN; for example, Foot.UNKNOWN is stored as "unknown" and maps back to UNKNOWN.
        // A null foot throws NullPointerException.
        if (foot.equals(ServerDevice.SIDE_LEFT))
            return Foot.LEFT;
        else if (foot.equals(ServerDevice.SIDE_RIGHT))
            return Foot.RIGHT;
        else
            return Foot.UNKNOWN;
    }

    public String getFootStr() {
        return foot;
    }

    public Placement getPlacement() {
        // Recognizes heel, laces and sacrum; every other string maps to UNKNOWN.
        if (placement.equals(ServerDevice.PLACEMENT_HEEL))
            return Placement.HEEL;
        else if (placement.equals(ServerDevice.PLACEMENT_LACES))
            return Placement.LACES;
        else if (placement.equals(ServerDevice.PLACEMENT_SACRAL))
            return Placement.SACRAL;
        else {
            // A factor built with Placement.UNKNOWN stores "unknown" and lands here; a null
            // placement throws NullPointerException before reaching any branch.
            return Placement.UNKNOWN;
        }

    }

    public String getPlacementStr() {
        return placement;
    }

    public double getValue() {
        return value;
    }

    /**
     * Changing the value leaves equals and hashCode unchanged, so a factor can be updated while it
     * sits in a hash-based collection.
     */
    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ScalingFactor{" +
                "foot='" + foot + '\'' +
                ", placement='" + placement + '\'' +
                ", value=" + value +
                '}';
    }
}
