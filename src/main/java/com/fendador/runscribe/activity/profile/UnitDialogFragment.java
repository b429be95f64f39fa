/*
 * Shows a dialog in which the user picks metric or imperial units for the profile. The caller
 * builds it with newInstance, which stores the current unit as text in the arguments, and sets a
 * listener. onCreate reads that text back, and onViewCreated checks the matching radio button. OK
 * reports the chosen unit to the listener and then closes the dialog.
 */
package com.fendador.runscribe.activity.profile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.ProfileUnitDialogBinding;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.ui.base.BaseDialogFragment;

public class UnitDialogFragment extends BaseDialogFragment<ProfileUnitDialogBinding> {
    private static final String ARG_UNITS = "ARG_UNITS";
    private String mUnits;
    private OnUnitResultListener mOnUnitResultListener;

    /**
     * Passes the unit through the arguments Bundle as its toString text, so onCreate can read it
     * back with Unit.fromString.
     */
    public static UnitDialogFragment newInstance(
            UserProfile.Unit units
    ) {
        UnitDialogFragment f = new UnitDialogFragment();

        Bundle args = new Bundle();

        args.putString(ARG_UNITS, units.toString());

        f.setArguments(args);

        return f;
    }

    @Override
    protected void initOnClickListeners() {
        binding.cancel.setOnClickListener(
                v -> dismiss()
        );

        // The dialog closes on OK even when no listener is set; in that case the choice is simply
        // dropped.
        binding.ok.setOnClickListener(
                v -> {
                    if (mOnUnitResultListener != null) {
                        // Only two outcomes: METRIC if its radio is checked, otherwise IMPERIAL.
                        UserProfile.Unit unitResult =
                                binding.radioMetric.isChecked() ?
                                        UserProfile.Unit.METRIC : UserProfile.Unit.IMPERIAL;

                        mOnUnitResultListener.onUnitResult(unitResult);
                    }

                    dismiss();
                }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to the profile_english string when the argument is absent.
        mUnits = getArguments().getString(ARG_UNITS, getString(R.string.profile_english));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();

        dialog.setTitle(R.string.profile_dialog_set_unit);

        // Any text that fromString does not map to METRIC, including the fallback above, leaves
        // the English button checked.
        if (UserProfile.Unit.METRIC == UserProfile.Unit.fromString(mUnits)) {
            binding.radioMetric.setChecked(true);
            binding.radioEnglish.setChecked(false);
        } else {
            binding.radioMetric.setChecked(false);
            binding.radioEnglish.setChecked(true);
        }
    }

    public void setOnUnitResultListener(UnitDialogFragment.OnUnitResultListener onUnitResultListener) {
        this.mOnUnitResultListener = onUnitResultListener;
    }

    @Override
    protected ProfileUnitDialogBinding getViewBinding() {
        return ProfileUnitDialogBinding.inflate(getLayoutInflater());
    }

    public interface OnUnitResultListener {
        void onUnitResult(UserProfile.Unit unit);
    }
}
