/*
 * Picks one of two shared UnitHelper instances from the app's preferred unit. METRIC gets
 * kilometers and the metric string resources. Every other value gets miles and the imperial
 * resources. get() reads the preference on each call, so a changed preference applies to the next
 * call. Neither helper holds fields, so one instance of each serves all callers.
 */
package com.fendador.runscribe.ui;

import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.util.HeightWeightUtil;

/**
 * Return the appropriate implementation of {@link UnitHelper} based on the
 * user's current unit preference.
 */
public class PreferredUnitHelper {

    // Singletons
    private static final UnitHelper _imperialHelper = new ImperialUnitHelper();
    private static final UnitHelper _metricHelper = new MetricUnitHelper();

    /**
     * Returns the same instance every time for a given preference, never a new object.
     */
    public static UnitHelper get() {
        switch (RunscribeApp.getPreferredUnit()) {
            case METRIC:
                return _metricHelper;
            default:
                // Default to imperial unless unit preference has been set to metric
                return _imperialHelper;
        }
    }

    //------------------------------------------------------------------------------------------
    // Unit implementations
    //------------------------------------------------------------------------------------------

    private static class ImperialUnitHelper implements UnitHelper {

        @Override
        public int abbreviatedDistanceUnitResId() {
            return R.string.distance_unit_imperial;
        }

        @Override
        public int distanceUnitResId() {
            return R.string.distance_unit_imperial_full;
        }

        @Override
        public double formatMeters(double meters) {
            // Returns a converted number rather than text, leaving display formatting to the
            // caller.
            return HeightWeightUtil.metersToMiles(meters);
        }
    }

    private static class MetricUnitHelper implements UnitHelper {

        @Override
        public int abbreviatedDistanceUnitResId() {
            return R.string.distance_unit_metric;
        }

        @Override
        public int distanceUnitResId() {
            return R.string.distance_unit_metric_full;
        }

        @Override
        public double formatMeters(double meters) {
            // Returns kilometers as a number; display formatting is left to the caller.
            return HeightWeightUtil.metersToKm(meters);
        }
    }
}
