/*
 * Shows the placement step before mounting calibration and hides the action bar's up arrow.
 * Continue hands the wizard a new MountingCalibrationFragment, and Cancel leaves through the
 * activity's back handling.
 */
package com.fendador.runscribe.activity.calibration;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.databinding.FragmentMountingCalibrationPlacementBinding;

public class MountingCalibrationPlacementFragment extends SpellFragment<FragmentMountingCalibrationPlacementBinding> {

    @Override
    protected void initOnClickListeners() {
        binding.continueButton.setOnClickListener(view -> {
            // A fresh calibration fragment is created on each press, so no controller state
            // carries over from an earlier attempt.
            getWizard().useSpell(new MountingCalibrationFragment());
        });
        binding.tvCancel.setOnClickListener(view -> {
            // Cancel routes through onBackPressed, so it follows the same back navigation the
            // wizard already uses.
            mActivity.onBackPressed();
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This cast also assumes an AppCompatActivity host.
        AppCompatActivity appCompatActivity = (AppCompatActivity) mActivity;
        if (appCompatActivity.getSupportActionBar() != null) {
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    protected FragmentMountingCalibrationPlacementBinding getViewBinding() {
        return FragmentMountingCalibrationPlacementBinding.inflate(getLayoutInflater());
    }
}
