/*
 * Shows a number picker whose start value, bounds and optional title come from the fragment
 * arguments set in newInstance. onCreate reads the start value and onViewCreated applies the
 * title, bounds and value. OK passes the picker's current value to the listener, if one is set,
 * and then dismisses; Cancel only dismisses.
 */
package com.fendador.runscribe.activity.profile;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.fendador.runscribe.databinding.ProfileDecimalNumberDialogBinding;
import com.fendador.runscribe.ui.base.BaseDialogFragment;

public class DecimalNumberDialogFragment extends BaseDialogFragment<ProfileDecimalNumberDialogBinding> {

    private static final String ARG_VALUE = "ARG_VALUE";

    private static final String ARG_MAX = "ARG_MAX";

    private static final String ARG_MIN = "ARG_MIN";

    private static final String ARG_TITLE = "ARG_TITLE";

    public interface OnDecimalNumberResultListener {
        /**
         * Receives the picker's selected integer, whatever quantity the caller configured it for.
         */
        void onDecimalNumberResult(int yearsRunning);
    }

    private OnDecimalNumberResultListener mOnDecimalNumberResultListener;

    /**
     * The start value read in onCreate, which onViewCreated later hands to the picker.
     */
    private int mDecimalNumber;

    public DecimalNumberDialogFragment() {
    }

    public static DecimalNumberDialogFragment newInstance(final String title, int value, int minValue, int maxValue) {
        DecimalNumberDialogFragment fragment = new DecimalNumberDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_VALUE, value);
        args.putInt(ARG_MIN, minValue);
        args.putInt(ARG_MAX, maxValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initOnClickListeners() {
        binding.cancel
                .setOnClickListener(v -> {
                    dismiss();
                });
        binding.ok
                .setOnClickListener(v -> {
                    // The listener is optional; the dialog is dismissed either way.
                    if (mOnDecimalNumberResultListener != null) {
                        mOnDecimalNumberResultListener.onDecimalNumberResult(binding.decimalNumberPicker.getValue());
                    }
                    dismiss();
                });
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDecimalNumber = getArguments().getInt(ARG_VALUE, 0);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String title = getArguments().getString(ARG_TITLE, "");
        // A missing or empty title hides the title view instead of leaving a blank line.
        if (title == null || title.isEmpty()) {
            binding.tvTitle.setVisibility(View.GONE);
        } else {
            binding.tvTitle.setText(title);
        }
        // Missing bounds fall back to 0..110. The value is applied only after both bounds are set,
        // so it is checked against the requested range rather than the picker's initial one.
        binding.decimalNumberPicker.setMaxValue(getArguments().getInt(ARG_MAX, 110));
        binding.decimalNumberPicker.setMinValue(getArguments().getInt(ARG_MIN, 0));
        binding.decimalNumberPicker.setValue(mDecimalNumber);
    }

    public void setOnYearsRunningResultListener(final OnDecimalNumberResultListener onDecimalNumberResultListener) {
        mOnDecimalNumberResultListener = onDecimalNumberResultListener;
    }

    @Override
    protected ProfileDecimalNumberDialogBinding getViewBinding() {
        return ProfileDecimalNumberDialogBinding.inflate(getLayoutInflater());
    }
}
