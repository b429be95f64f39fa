package com.fendador.runscribe.btle;

import android.os.Bundle;
import android.view.View;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.ScribeActivity;
import com.fendador.runscribe.databinding.ActivityBluetoothBinding;

/**
 * Developer Bluetooth utility: hosts the scan list, then a device's info and its commands, in
 * fragment_frame. The fragments' menus show in the scanner toolbar.
 */
public class BluetoothActivity extends ScribeActivity<ActivityBluetoothBinding> {

    @Override
    protected ActivityBluetoothBinding getViewBinding() {
        return ActivityBluetoothBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initOnClickListeners() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(binding.scannerToolbar);

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_frame, new ScanFragment(), ScanFragment.class.getSimpleName())
                    .commit();
        }
    }

    public void setProgressVisible(boolean visible) {
        binding.progressSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
