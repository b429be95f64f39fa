/*
 * Shows a height picker in centimetres or in feet and inches, depending on the unit passed to
 * newInstance, and reports the chosen height in centimetres. newInstance stores the height and
 * unit as arguments, and onCreate reads them back into fields. onViewCreated then sets the picker
 * ranges and the starting value. The OK handler converts the picked values and calls the listener
 * registered with setOnHeightResultListener before dismissing.
 */
package com.fendador.runscribe.activity.profile;

import android.os.Bundle;
import android.view.View;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.ProfileHeightDialogBinding;
import com.fendador.runscribe.rest.model.UserProfile.Unit;
import com.fendador.runscribe.ui.base.BaseDialogFragment;
import com.fendador.runscribe.util.HeightWeightUtil;

/**
 * Dialog used to request the user's height.
 *
 */
public class HeightDialogFragment extends BaseDialogFragment<ProfileHeightDialogBinding> {

    /**
     * Receives the height in centimetres, whichever unit the dialog showed.
     */
    public interface OnHeightResultListener {
        void onHeightResult(Float cm);
    }

    private static final String ARG_HEIGHT = "ARG_HEIGHT";
    private static final String ARG_UNIT = "ARG_UNIT";

    private float mHeightCm;
    private Unit mUnit;
    private OnHeightResultListener mOnHeightResultListener;

    /**
     * The unit is stored in its toString form and parsed back with Unit.fromString in onCreate, so
     * unit must be non-null here.
     */
    public static HeightDialogFragment newInstance(float cm, Unit unit) {
        HeightDialogFragment fragment = new HeightDialogFragment();
        Bundle args = new Bundle();
        args.putFloat(ARG_HEIGHT, cm);
        args.putString(ARG_UNIT, unit.toString());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void initOnClickListeners() {
        // cancel
        binding.cancel.setOnClickListener(v -> dismiss());

        // ok
        binding.ok.setOnClickListener(v -> {
            // With no listener set, OK only closes the dialog and the picked height is dropped.
            if (mOnHeightResultListener != null) {
                float cm;
                // In metric the centimetre picker value is used as is; otherwise feet and inches
                // are combined into total inches before conversion, e.g. 5 ft 11 in gives 5 * 12 +
                // 11 = 71.
                if (mUnit == Unit.METRIC) {
                    cm = binding.centimeters.getValue();
                } else {
                    // need to calculate
                    int inches = (binding.feet.getValue() * 12) + (binding.inches.getValue());
                    cm = HeightWeightUtil.inchesToCm(inches);
                }
                mOnHeightResultListener.onHeightResult(cm);
            }
            dismiss();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing height argument reads as 0, which onViewCreated later replaces with the
        // default.
        mHeightCm = getArguments().getFloat(ARG_HEIGHT, 0f);
        mUnit = Unit.fromString(getArguments().getString(ARG_UNIT, ""));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(R.string.profile_dialog_enter_height);

        // init
        if (mHeightCm <= 0.0f) {
            // A zero or negative height starts the pickers at 170 cm, so the user never starts
            // from an empty value.
            mHeightCm = 170;
        }
        // Ranges are set on both the imperial and the metric pickers even though only one of the
        // two views is shown: 1 to 9 ft, 0 to 11 in and 50 to 260 cm.
        binding.feet.setMinValue(1);
        binding.feet.setMaxValue(9);
        binding.inches.setMinValue(0);
        binding.inches.setMaxValue(11);
        binding.centimeters.setMinValue(50);
        binding.centimeters.setMaxValue(260);

        if (mUnit == Unit.METRIC) {
            binding.metricView.setVisibility(View.VISIBLE);
            binding.imperialView.setVisibility(View.GONE);
            // Rounded to whole centimetres, e.g. 172.6 becomes 173.
            binding.centimeters.setValue(Math.round(mHeightCm));
        } else {
            binding.metricView.setVisibility(View.GONE);
            binding.imperialView.setVisibility(View.VISIBLE);
            // The height is rounded to whole inches first, e.g. 70.6 inches gives 71, shown as
            // 5 ft and 11 in.
            int wholeInches = Math.round(HeightWeightUtil.cmToInches(mHeightCm));
            binding.feet.setValue(wholeInches / 12);
            binding.inches.setValue(wholeInches % 12);
        }
    }

    /**
     * The listener is held only in this field, not in the arguments, so it has to be set on the
     * instance that is shown.
     */
    public void setOnHeightResultListener(OnHeightResultListener listener) {
        mOnHeightResultListener = listener;
    }

    @Override
    protected ProfileHeightDialogBinding getViewBinding() {
        return ProfileHeightDialogBinding.inflate(getLayoutInflater());
    }
}
