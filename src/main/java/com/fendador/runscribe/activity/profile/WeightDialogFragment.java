/*
 * Shows a dialog for entering body weight on two number pickers, one for whole units and one for
 * tenths, in the profile's unit. The weight always arrives in kilograms. onViewCreated converts it
 * to pounds for imperial profiles and splits it with splitDecimal to preset the pickers. On OK the
 * picked value is joined again, turned back into kilograms when the unit is imperial, and passed
 * to the listener. The separator shown between the pickers follows the device's locale.
 */
package com.fendador.runscribe.activity.profile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.ProfileWeightDialogBinding;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.ui.base.BaseDialogFragment;
import com.fendador.runscribe.util.HeightWeightUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class WeightDialogFragment extends BaseDialogFragment<ProfileWeightDialogBinding> {
    private static final String ARG_WEIGHT = "ARG_WEIGHT";
    private static final String ARG_UNIT = "ARG_UNIT";
    /**
     * Weight as passed to newInstance, in kilograms, whatever unit is shown.
     */
    private float mWeightKg;
    private UserProfile.Unit mUnit;
    private OnWeightResultListener mOnWeightResultListener;

    public static WeightDialogFragment newInstance(
            float weightKg, UserProfile.Unit unit
    ) {
        WeightDialogFragment f = new WeightDialogFragment();

        Bundle args = new Bundle();

        args.putFloat(ARG_WEIGHT, weightKg);
        args.putString(ARG_UNIT, unit.toString());

        f.setArguments(args);

        return f;
    }

    /**
     * A weight of zero or less means none is known, so the pickers start at 150.0 in the displayed
     * unit.
     */
    private void setValues(float weight) {
        if (weight <= 0) {
            binding.integerPart.setValue(150);
            binding.fractionalPart.setValue(0);
        } else {
            String[] parts = splitDecimal(weight);

            // Both parts come back as digit strings with no grouping and no fraction, which
            // Integer.valueOf parses.
            binding.integerPart.setValue(Integer.valueOf(parts[0]));
            binding.fractionalPart.setValue(Integer.valueOf(parts[1]));
        }
    }

    /**
     * Rounds to one decimal place, half up, then splits the number into its whole part and its
     * tenth digit. For example, 72.35 becomes "72.35", then 72.4, which gives {"72", "4"}. 9.96
     * rounds to 10.0 and gives {"10", "0"}, so the carry lands in the whole part. Going through
     * String.valueOf keeps the float's short decimal form rather than its exact binary value.
     */
    public static String[] splitDecimal(float f) {
        BigDecimal decimal = new BigDecimal(String.valueOf(f)).setScale(1, RoundingMode.HALF_UP);
        BigDecimal wholePart = decimal.subtract(decimal.remainder(BigDecimal.ONE));
        // For 72.4 the remainder is 0.4; moving the point one place gives 4.
        BigDecimal fractionalPart = decimal.remainder(BigDecimal.ONE).movePointRight(1);

        NumberFormat nf = NumberFormat.getIntegerInstance();

        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);
        nf.setGroupingUsed(false);

        String integerPart = nf.format(wholePart);
        String decimalPart = nf.format(fractionalPart);

        return new String[]{
                integerPart,
                decimalPart
        };
    }

    @Override
    protected void initOnClickListeners() {
        binding.cancel.setOnClickListener(
                v -> dismiss()
        );

        binding.ok.setOnClickListener(
                v -> {
                    if (mOnWeightResultListener != null) {
                        // In the profile's unit: pounds, or kilograms when the unit is metric. For
                        // example, wheels at 165 and 4 give 165.4. Only imperial input is
                        // converted.
                        float enteredWeight = (float) binding.integerPart.getValue() + ((float) binding.fractionalPart.getValue() / 10);

                        // Imperial input is converted from pounds to kilograms; metric input is
                        // already in kilograms and passes through as it is.
                        float kilograms = mUnit == UserProfile.Unit.IMPERIAL ?
                                HeightWeightUtil.poundsToKilograms(enteredWeight) : enteredWeight;

                        mOnWeightResultListener.onWeightResult(kilograms);
                    }

                    dismiss();
                }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWeightKg = getArguments().getFloat(ARG_WEIGHT, 0f);
        mUnit = UserProfile.Unit.fromString(getArguments().getString(ARG_UNIT, ""));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the binding once the view is gone, so the fragment holds no views from the
        // destroyed layout.
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();

        dialog.setTitle(R.string.profile_dialog_enter_weight);

        // The tenths picker runs 0 to 9. The whole-number picker runs 45 to 500 in either unit, so
        // setValues only preset values in that range for display.
        binding.fractionalPart.setMinValue(0);
        binding.fractionalPart.setMaxValue(9);
        binding.integerPart.setMinValue(45);
        binding.integerPart.setMaxValue(500);

        if (mUnit == UserProfile.Unit.METRIC) {
            binding.unitLabel.setText(R.string.profile_kg);

            setValues(mWeightKg);
        } else {
            binding.unitLabel.setText(R.string.profile_lbs);

            // The stored kilograms are shown in pounds, so the reverse conversion on OK brings the
            // value back to kilograms.
            setValues(HeightWeightUtil.kilogramsToPounds(mWeightKg));
        }

        // Uses the locale's decimal separator when the default NumberFormat is a DecimalFormat,
        // and '.' otherwise.
        NumberFormat noGroupsDecimalFormat = NumberFormat.getInstance();
        char decimalSeparatorChar = '.';

        if (noGroupsDecimalFormat instanceof DecimalFormat) {
            decimalSeparatorChar =
                    ((DecimalFormat) noGroupsDecimalFormat)
                            .getDecimalFormatSymbols()
                            .getDecimalSeparator();
        }

        binding.separator.setText(String.valueOf(decimalSeparatorChar));
    }

    public void setOnWeightResultListener(WeightDialogFragment.OnWeightResultListener onWeightResultListener) {
        this.mOnWeightResultListener = onWeightResultListener;
    }

    @Override
    protected ProfileWeightDialogBinding getViewBinding() {
        return ProfileWeightDialogBinding.inflate(getLayoutInflater());
    }

    public interface OnWeightResultListener {
        void onWeightResult(Float weightKg);
    }
}
