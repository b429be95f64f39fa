/*
 * Holds a list of runs, each with id, location, label, timestamp, distance, step count, time,
 * status and calibration as public fields. The result's toString prints the list through each
 * Run's toString.
 */
package com.fendador.runscribe.rest.model;

import java.util.List;

public class RunListResult extends ApiResult {
    public List<Run> runs;

    /**
     * No field carries SerializedName, so any Gson mapping uses the field names themselves as
     * keys.
     */
    public static class Run {
        public int id;
        public String location;
        public String label;
        public String timestamp;
        public double distance;
        public int steps;
        public double time;
        public String status;
        public String calibration;

        @Override
        public String toString() {
            return "Run{" +
                    "id=" + id +
                    ", location='" + location + '\'' +
                    ", label='" + label + '\'' +
                    ", timestamp='" + timestamp + '\'' +
                    ", distance=" + distance +
                    ", steps=" + steps +
                    ", time=" + time +
                    ", status='" + status + '\'' +
                    ", calibration='" + calibration + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Leaves out the inherited success and message; runs prints as null when unset.
        return "RunListResult{" +
                "runs=" + runs +
                '}';
    }

}
