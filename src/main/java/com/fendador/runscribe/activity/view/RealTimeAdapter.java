/*
 * Shows a list of running-metric rows during a live session, one row per title string, each
 * reading its values from shared left-foot, right-foot and sacral data objects. setMetrics
 * supplies the titles, setMetricsData swaps in fresh readings and setEditable toggles the edit
 * icon; the last two call notifyDataSetChanged so every visible row rebinds. onBindViewHolder
 * copies the current data and flag into the holder before bind, which picks the layout and values
 * by matching the title against the known metric names. Two-sided metrics show both feet plus a
 * symmetry level scaled by per-metric bin widths from ConfigurationManager.
 */
package com.fendador.runscribe.activity.view;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.databinding.FragmentRealTimeItemBinding;
import com.fendador.scribesdk.model.mpu.MetricsData;
import com.fendador.scribesdk.model.mpu.SacralMetricData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RealTimeAdapter extends RecyclerView.Adapter<RealTimeAdapter.MetricsViewHolder> {
    /**
     * Titles are compared after lowercasing. A title matching none of these names gets only its
     * name and edit icon set, so the rest of a recycled row keeps whatever its previous binding
     * showed.
     */
    private static final String CONTACT_TIME = "contact time";
    private static final String FLIGHT_RATIO = "flight ratio";
    private static final String POWER = "power";
    private static final String STRIDE_LENGTH = "stride length";
    private static final String STRIDE_RATE = "stride rate";
    private static final String IMPACT_GS = "impact gs";
    private static final String BRAKING_GS = "braking gs";
    private static final String PRONATION = "pronation";
    private static final String VERTICAL_OSC = "vertical osc";

    /**
     * Null until setMetrics is called; getItemCount and onBindViewHolder read it directly, so it
     * must be set before the RecyclerView asks for items.
     */
    private List<String> metricsList;
    /**
     * These start as empty objects so rows can bind before the first setMetricsData call.
     */
    private MetricsData mLeftMetricsData = new MetricsData();
    private MetricsData mRightMetricsData = new MetricsData();
    private SacralMetricData sacralMetricData = new SacralMetricData();

    /**
     * Controls the edit icon on every row and is changed only through setEditable.
     */
    private boolean isEditable;

    public RealTimeAdapter() {
    }

    /**
     * Holds one row's binding plus references to the adapter's data objects, which
     * onBindViewHolder replaces on every bind.
     */
    static class MetricsViewHolder extends RecyclerView.ViewHolder {
        private final FragmentRealTimeItemBinding binding;
        private MetricsData leftMetricsData;
        private MetricsData rightMetricsData;
        private SacralMetricData sacralMetricData;
        private boolean editable;

        private MetricsViewHolder(@NonNull FragmentRealTimeItemBinding binding,
                                  MetricsData leftMetricsData,
                                  MetricsData rightMetricsData,
                                  SacralMetricData sacralMetricData,
                                  boolean isEditable) {
            super(binding.getRoot());
            this.binding = binding;
            this.leftMetricsData = leftMetricsData;
            this.rightMetricsData = rightMetricsData;
            this.sacralMetricData = sacralMetricData;
            editable = isEditable;
        }

        /**
         * Returns a signed level from -3 to 3 for the symmetry graph. It is 0 unless both feet
         * report valid data; otherwise it is the right-minus-left difference counted in bin
         * widths, where more than 2, 3 or 4 bins gives level 1, 2 or 3, negated when the left
         * value is larger. For example, left 10, right 14.5 and step 1 give 4.5 bins and level 3;
         * swapping the sides gives -3; a gap of exactly 2 bins gives 0.
         */
        private int computeSymmetryLevel(double left, double right, double step) {
            boolean leftOnFoot = leftMetricsData.isValid();
            boolean rightOnFoot = rightMetricsData.isValid();

            if (!leftOnFoot || !rightOnFoot) {
                return 0;
            }

            double differenceSteps = (right - left) / step;
            double absDifferenceSteps = Math.abs(differenceSteps);

            // From right side perspective:
            // Exercising towards left == (+)
            int levels = 0;
            if (absDifferenceSteps > 4) {
                levels = 3;
            } else if (absDifferenceSteps > 3) {
                levels = 2;
            } else if (absDifferenceSteps > 2) {
                levels = 1;
            }

            if (differenceSteps == 0) {
                return 0;
            }

            // Left
            if (differenceSteps < 0 && levels != 0) {
                levels *= -1;
            }

            return levels;
        }

        public void bind(String title) {
            binding.optionName.setText(title);
            if (editable){
                binding.ivEdit.setVisibility(VISIBLE);
            } else {
                binding.ivEdit.setVisibility(GONE);
            }
            ConfigurationManager confMan = ConfigurationManager.getInstance();
            // Each branch sets which of the two layouts is visible, because a recycled holder may
            // still show the other one from an earlier title.
            if (title.toLowerCase().equals(IMPACT_GS)) {
                binding.llMultiplyData.setVisibility(VISIBLE);
                binding.llSingleData.setVisibility(GONE);
                // Values are shown with one decimal and formatted with Locale.US, so the decimal
                // separator is always a dot.
                binding.leftData.setText(String.format(Locale.US, "%.1f", leftMetricsData.getImpactGs()));
                binding.rightData.setText(String.format(Locale.US, "%.1f", rightMetricsData.getImpactGs()));
                double impactGsBinWidth = confMan.getMetricBinWidthImpactGs();
                binding.symmetryGraph.setSymmetryLevel(computeSymmetryLevel(leftMetricsData.getImpactGs(), rightMetricsData.getImpactGs(), impactGsBinWidth));
            }

            if (title.toLowerCase().equals(BRAKING_GS)) {
                binding.llMultiplyData.setVisibility(VISIBLE);
                binding.llSingleData.setVisibility(GONE);
                binding.leftData.setText(String.format(Locale.US, "%.1f", leftMetricsData.getBrakingGs()));
                binding.rightData.setText(String.format(Locale.US, "%.1f", rightMetricsData.getBrakingGs()));
                double brakingGsBinWidth = confMan.getMetricBinWidthBrakingGs();
                binding.symmetryGraph.setSymmetryLevel(computeSymmetryLevel(leftMetricsData.getBrakingGs(), rightMetricsData.getBrakingGs(), brakingGsBinWidth));
            }

            // Only the feet with valid data are averaged, so a single valid foot shows its own
            // value and none shows 0.0. For example, 170 and 174 give 172.0.
            if (title.toLowerCase().equals(STRIDE_RATE)) {
                binding.llMultiplyData.setVisibility(GONE);
                binding.llSingleData.setVisibility(VISIBLE);
                List<Integer> fields = new ArrayList<>();
                if (leftMetricsData.isValid()) {
                    fields.add(leftMetricsData.getStrideRate());
                }
                if (rightMetricsData.isValid()) {
                    fields.add(rightMetricsData.getStrideRate());
                }
                double average = 0;
                if (fields.size() > 0) {
                    for (Integer i : fields) {
                        average += i;
                    }
                    average = average / fields.size();
                }
                binding.tvData.setText(String.format(Locale.US, "%.1f", average));
            }

            // Uses the same valid-feet averaging as stride rate, but over double values.
            if (title.toLowerCase().equals(STRIDE_LENGTH)) {
                binding.llMultiplyData.setVisibility(GONE);
                binding.llSingleData.setVisibility(VISIBLE);
                List<Double> fields = new ArrayList<>();
                if (leftMetricsData.isValid()) {
                    fields.add(leftMetricsData.getStrideLength());
                }
                if (rightMetricsData.isValid()) {
                    fields.add(rightMetricsData.getStrideLength());
                }
                double average = 0;
                if (fields.size() > 0) {
                    for (Double d : fields) {
                        average += d;
                    }
                    average = average / fields.size();
                }
                binding.tvData.setText(String.format(Locale.US, "%.1f", average));
            }

            if (title.toLowerCase().equals(CONTACT_TIME)) {
                binding.llMultiplyData.setVisibility(VISIBLE);
                binding.llSingleData.setVisibility(GONE);
                // Contact time and power go through String.valueOf, so they appear without the
                // one-decimal formatting the other metrics use.
                binding.leftData.setText(String.valueOf(leftMetricsData.getContactTime()));
                binding.rightData.setText(String.valueOf(rightMetricsData.getContactTime()));
                double contactTimeBinWidth = confMan.getMetricBinWidthContactTime();
                binding.symmetryGraph.setSymmetryLevel(computeSymmetryLevel(leftMetricsData.getContactTime(), rightMetricsData.getContactTime(), contactTimeBinWidth));
            }

            if (title.toLowerCase().equals(FLIGHT_RATIO)) {
                binding.llMultiplyData.setVisibility(VISIBLE);
                binding.llSingleData.setVisibility(GONE);
                binding.leftData.setText(String.format(Locale.US, "%.1f", leftMetricsData.getFlightRatio()));
                binding.rightData.setText(String.format(Locale.US, "%.1f", rightMetricsData.getFlightRatio()));
                double flightRatioBinWidth = confMan.getMetricBinWidthFlightRatio();
                binding.symmetryGraph.setSymmetryLevel(computeSymmetryLevel(leftMetricsData.getFlightRatio(), rightMetricsData.getFlightRatio(), flightRatioBinWidth));
            }

            if (title.toLowerCase().equals(POWER)) {
                binding.llMultiplyData.setVisibility(VISIBLE);
                binding.llSingleData.setVisibility(GONE);
                binding.leftData.setText(String.valueOf(leftMetricsData.getPower()));
                binding.rightData.setText(String.valueOf(rightMetricsData.getPower()));
                double powerBinWidth = confMan.getMetricBinWidthPower();
                binding.symmetryGraph.setSymmetryLevel(computeSymmetryLevel(leftMetricsData.getPower(), rightMetricsData.getPower(), powerBinWidth));
            }

            if (title.toLowerCase().equals(PRONATION)) {
                binding.llMultiplyData.setVisibility(VISIBLE);
                binding.llSingleData.setVisibility(GONE);
                binding.leftData.setText(String.format(Locale.US, "%.1f", leftMetricsData.getPronationExcursion()));
                binding.rightData.setText(String.format(Locale.US, "%.1f", rightMetricsData.getPronationExcursion()));
                double pronationBinWidth = confMan.getMetricBinWidthPronationExursion();
                binding.symmetryGraph.setSymmetryLevel(computeSymmetryLevel(leftMetricsData.getPronationExcursion(), rightMetricsData.getPronationExcursion(), pronationBinWidth));
            }

            // Vertical oscillation comes from the sacral data alone, with no validity check and no
            // symmetry graph.
            if (title.toLowerCase().equals(VERTICAL_OSC)) {
                binding.llMultiplyData.setVisibility(GONE);
                binding.llSingleData.setVisibility(VISIBLE);
                binding.tvData.setText(String.format(Locale.US, "%.1f", sacralMetricData.getVerticalOsc()));
            }
        }
    }

    /**
     * Rebinds all rows so each holder picks up the new flag in onBindViewHolder.
     */
    public void setEditable(boolean editable) {
        this.isEditable = editable;
        notifyDataSetChanged();
    }

    /**
     * Only stores the list and makes no notify call, so rows reflect it on the next rebind, such
     * as one triggered by setMetricsData or setEditable.
     */
    public void setMetrics(List<String> metricsList) {
        this.metricsList = metricsList;
    }

    /**
     * Stores the given references rather than copying values, then rebinds every row. The objects
     * must be non-null, since bind calls methods on them.
     */
    public void setMetricsData(MetricsData left, MetricsData right, SacralMetricData sacralMetricData) {
        mLeftMetricsData = left;
        mRightMetricsData = right;
        this.sacralMetricData = sacralMetricData;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MetricsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each holder receives the data objects and the editable flag as they are at the moment it
        // is created; onBindViewHolder brings them up to date.
        return new MetricsViewHolder(FragmentRealTimeItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false), mLeftMetricsData, mRightMetricsData, sacralMetricData, isEditable);
    }

    @Override
    public void onBindViewHolder(@NonNull MetricsViewHolder holder, int position) {
        // Refreshing these on every bind keeps recycled holders from showing the data and flag
        // captured when they were created.
        holder.leftMetricsData = mLeftMetricsData;
        holder.rightMetricsData = mRightMetricsData;
        holder.sacralMetricData = sacralMetricData;
        holder.editable = isEditable;
        holder.bind(metricsList.get(position));
    }

    @Override
    public int getItemCount() {
        return metricsList.size();
    }
}
