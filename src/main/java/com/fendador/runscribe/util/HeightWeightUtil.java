/*
 * Static helpers for running pace and for height, weight and distance unit conversions.
 */
package com.fendador.runscribe.util;

public class HeightWeightUtil {

    /**
     * Multiplied by centimetres to give inches and divided into inches to give centimetres, e.g.
     * 180 cm × 0.393701 ≈ 70.87 in.
     */
    public static final float CM_PER_INCH = 0.393701f;

    public static final float FEET_PER_CM = 0.0328084f;

    /**
     * Multiplied by kilograms to give pounds and divided into pounds to give kilograms, e.g. 70 kg
     * × 2.20462 ≈ 154.3 lb.
     */
    public static final float KILOGRAMS_PER_POUND = 2.20462f;

    /**
     * Returns minutes per kilometre: 1500 s over 5 km is 25 min / 5 = 5.0; a zero distance yields
     * infinity or NaN rather than an exception.
     */
    public static double calculatePace(double timeInSec, double distanceKm){
        double timeInMin = timeInSec/60;
        return timeInMin/distanceKm;
    }

    public static float cmToInches(float height) {
        return height * CM_PER_INCH;
    }

    /**
     * Takes whole inches only, so callers must round fractional inches first.
     */
    public static float inchesToCm(int heightInInches) {
        return heightInInches / CM_PER_INCH;
    }

    public static float cmToFeet(float heightInCm) {
        return heightInCm * FEET_PER_CM;
    }

    public static float poundsToKilograms(float weightInPounds) {
        return weightInPounds / KILOGRAMS_PER_POUND;
    }

    public static float kilogramsToPounds(float weightInKg) {
        return weightInKg * KILOGRAMS_PER_POUND;
    }

    public static double metersToKm(double distanceInMeters) {
        return distanceInMeters*0.001;
    }

    public static double metersToMiles(double distanceInMeters) {
        return distanceInMeters*0.000621371192;
    }
}
