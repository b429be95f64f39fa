/*
 * Shows the last screen of the firmware wizard once an install has succeeded. When the view is
 * created it clears the firmware update manager's statuses and, if the spell book holds a firmware
 * version, puts that version into the body text. The finished button returns the device address
 * and version from the spell book to the activity that launched the wizard, then closes the
 * wizard.
 */
package com.fendador.runscribe.activity.firmware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.databinding.FragmentFirmwareSuccessBinding;
import com.fendador.runscribe.firmware.FirmwareUpdateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareUpgradeSuccessFragment extends SpellFragment<FragmentFirmwareSuccessBinding> {
    private static final Logger LOG = LoggerFactory.getLogger(FirmwareUpgradeSuccessFragment.class);

    public static final String DEVICE_ADDRESS_KEY = "device.address.key";
    public static final String FIRMWARE_VERSION_KEY = "firmware.version.key";


    @Override
    public boolean handleBackPress() {
        //when user is on this fragment, you shouldn't be able to go back to the other wizard screens via the back button
        return true;
    }

    @Override
    protected void initOnClickListeners() {
        binding.finished.setOnClickListener(v -> {
            Intent data = new Intent();
            // hand the device address and the installed firmware version back to the caller
            data.putExtra(FirmwareUpgradeActivity.EXTRA_DEVICE_ADDRESS, getSpellBook().get(DEVICE_ADDRESS_KEY));
            data.putExtra(FirmwareUpgradeActivity.EXTRA_FIRMWARE_VERSION, getSpellBook().get(FIRMWARE_VERSION_KEY));

            // The extras use the activity's own EXTRA_ constants, so the caller reads them back
            // under the same names it launched with. setResult has to run before finish for the
            // result to be delivered.
            getWizard().setResult(Activity.RESULT_OK, data);
            getWizard().finish();
        });
    }

    @Override
    protected FragmentFirmwareSuccessBinding getViewBinding() {
        return FragmentFirmwareSuccessBinding.inflate(getLayoutInflater());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FirmwareUpdateManager.getInstance().clearStatuses();

        String version = getSpellBook().get(FIRMWARE_VERSION_KEY);

        // An empty or missing version leaves the layout's default body text in place and logs
        // nothing.
        if (!TextUtils.isEmpty(version)) {
            LOG.info("Firmware updated to version {}", version);
            binding.firmwareSuccessBody.setText(getResources().getString(R.string.firmware_success_body, version));
        }
    }
}
