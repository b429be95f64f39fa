/*
 * Activity for trying out the stat graph view by hand. onCreate sets a default day count of 30 and
 * applies it to the graph. Three buttons then read a new count from a text field, fill the graph
 * with a fixed repeating pattern of summary items, or reset its bars. The day count is the only
 * state the buttons share.
 */
package com.fendador.runscribe.activity;

import android.os.Bundle;
import android.view.View;

import com.fendador.runscribe.activity.dashboard.StatGraphView;
import com.fendador.runscribe.databinding.ActivityPlaygroundBinding;

public class VerticalBarPlayground extends ScribeActivity<ActivityPlaygroundBinding> {

    private int mNumDaysValue;

    /**
     * Set listeners for click events.
     */

    @Override
    protected void initOnClickListeners() {
        // A non-numeric or empty entry makes parseInt throw before the assignment, so the previous
        // day count is kept and the graph is not changed.
        binding.updateDays.setOnClickListener(view -> {
            try {
                final String numDays = binding.numdays.getText().toString();
                mNumDaysValue = Integer.parseInt(numDays);
                binding.statGraph.changeBalls(mNumDaysValue, 34);
            } catch (Exception e) {
            }
        });

        binding.updateValues.setOnClickListener(view -> {
            binding.statGraph.changeBalls(mNumDaysValue, 34);
            final StatGraphView.StatSummaryItem[] items = new StatGraphView.StatSummaryItem[mNumDaysValue];
            for (int i = 0; i < mNumDaysValue; i++) {
                final StatGraphView.StatSummaryItem it = new StatGraphView.StatSummaryItem();
                it.label = "M";
                // Even indexes get 3.9. Odd ones get 1.5 when i + 2 is a multiple of 3, otherwise
                // a blank 0.0, so indexes 0 to 5 give 3.9, 1.5, 3.9, blank, 3.9, blank.
                if (((i + 2) % 2) == 0) {
                    it.displayValue = "3.9";
                    it.backingValue = 3.9;
                } else if (((i + 2) % 3) == 0) {
                    it.displayValue = "1.5";
                    it.backingValue = 1.5;
                } else {
                    it.displayValue = "";
                    it.backingValue = 0.0;
                }
                items[i] = it;
            }
            binding.statGraph.setData(items);
        });

        binding.reset.setOnClickListener(view -> {
            binding.statGraph.resetAllBars();
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNumDaysValue = 30;
        binding.statGraph.changeBalls(mNumDaysValue, 34);

    }

    @Override
    protected ActivityPlaygroundBinding getViewBinding() {
        return ActivityPlaygroundBinding.inflate(getLayoutInflater());
    }
}
