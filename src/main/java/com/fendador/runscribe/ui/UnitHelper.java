package com.fendador.runscribe.ui;

/**
 * Converts meters into a display unit and names that unit through string resources.
 */
public interface UnitHelper {
    /**
     * Given an input distance in meters, this method should convert the distance
     * to the target unit.
     */
    public double formatMeters(double distanceMeters);

    /**
     * Get the resource ID for the abbreviated form of the target distance unit.
     */
    public int abbreviatedDistanceUnitResId();

    /**
     * Get the resource ID for the full form of the target distance unit.
     */
    public int distanceUnitResId();
}
