/*
 * Setup screen shown when a search finds no device. Try again replaces it with a new search
 * screen, and Cancel finishes the hosting activity. The body text is chosen from the spell book's
 * flow, mount and second-device entries, using the same rule as the device-found screen.
 */
package com.fendador.runscribe.activity.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.databinding.FragmentOobeDeviceNotFoundBinding;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.model.Placement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceNotFoundFragment extends SpellFragment<FragmentOobeDeviceNotFoundBinding> {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceNotFoundFragment.class);

    @Override
    protected void initOnClickListeners() {
        binding.tryAgain.setOnClickListener(view -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "Device not found screen. Search again button pressed");
            getWizard().useSpell(new SearchForRunscribeFragment());
        });

        binding.cancelAction.setOnClickListener(view -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "Device not found screen. Cancel button pressed");
            // Copies the inherited mActivity into a local so the null check and finish use the
            // same reference.
            Activity mActivity = this.mActivity;
            if (mActivity != null) {
                mActivity.finish();
            }
        });
    }

    @Override
    public boolean isHistorical() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both keys must be present in the spell book, since equals is called on the values
        // returned by get.
        boolean gettingStartedFlow = getSpellBook().get("SETUP_FLOW_KEY").equals("SETUP_GETTING_STARTED_FLOW");
        boolean sacralMount = getSpellBook().get("SETUP_MOUNT_KEY").equals(Placement.SACRAL.name());

        // Example: the getting-started flow with an UNKNOWN mount and no second-device key shows
        // the first-device text, while a SACRAL mount shows the generic text in either flow.
        if (gettingStartedFlow && !sacralMount) {
            if (!getSpellBook().containsKey("SETUP_SECOND_DEVICE_KEY")) {
                binding.oobeBodyText.setText(R.string.oobe_device_not_found_body_first_device);
            } else {
                binding.oobeBodyText.setText(R.string.oobe_device_not_found_body_second_device);
            }
        } else {
            binding.oobeBodyText.setText(R.string.oobe_device_not_found_body);
        }
    }

    @Override
    protected FragmentOobeDeviceNotFoundBinding getViewBinding() {
        return FragmentOobeDeviceNotFoundBinding.inflate(getLayoutInflater());
    }
}
