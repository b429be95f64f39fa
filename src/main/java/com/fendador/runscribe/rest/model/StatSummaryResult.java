package com.fendador.runscribe.rest.model;

import java.util.Map;

/**
 * Hold the statistical summary results from the API
 */
public class StatSummaryResult extends ApiResult {
    public int runs;
    public double steps;
    public double avgPage;
    public double avgContactTime;
    public double avgStrideRate;
    public double distance;

    /**
     * Keys stay raw strings; null if the response has no mileage.
     */
    public Map<String, Double> mileage;

    /**
     * Find the biggest daily distance in the entire map
     *
     * @return The value of the biggest daily mileage. 0 if undetermined.
     */
    public double getBiggestDailyDistance() {
        // Starting at 0 means negative values never win and an empty or missing map returns 0.
        double biggest = 0;
        if (mileage != null) {
            for (Double value : mileage.values()) {
                // Null entries are skipped.
                if (value != null) {
                    biggest = Math.max(biggest, value);
                }
            }
        }
        return biggest;
    }

    @Override
    public String toString() {
        return "StatSummaryResult{" +
                "runs=" + runs +
                ", steps=" + steps +
                ", avgPage=" + avgPage +
                ", avgContactTime=" + avgContactTime +
                ", avgStrideRate=" + avgStrideRate +
                ", mileage=" + mileage +
                '}';
    }
}
