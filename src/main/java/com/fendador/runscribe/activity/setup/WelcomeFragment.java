/*
 * Welcome step of the setup wizard. Get Started checks Bluetooth and moves the wizard to either
 * the no-Bluetooth step or the mount selection step. Skip opens the skip-setup dialog.
 */
package com.fendador.runscribe.activity.setup;

import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.activity.UIUtils;
import com.fendador.runscribe.databinding.FragmentOobeWelcomeBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeFragment extends SpellFragment<FragmentOobeWelcomeBinding> {

	private static final Logger LOG = LoggerFactory.getLogger(WelcomeFragment.class);

	@Override
	protected void initOnClickListeners() {
		binding.getStarted.setOnClickListener(view -> {
			// Bluetooth is checked on each tap, so turning it on and tapping again goes straight
			// to mount selection.
			if (!UIUtils.isBluetoothEnabled()) {
				LOG.info("Bluetooth is disabled. Moving to No Bluetooth screen");
				getWizard().useSpell(new NoBluetoothFragment());
			} else {
				//Bluetooth is enabled move forward
				LOG.info("Moving to Mount Select screen");
				getWizard().useSpell(new MountSelectFragment());
			}
		});
		binding.skip.setOnClickListener(view -> {
			LOG.info("Skip clicked");
			// The dialog is built against the hosting activity, not this fragment.
			UIUtils.showSkipDeviceSetupDialog(mActivity);
		});
	}

	@Override
	public boolean isHistorical() {
		return false;
	}

	@Override
	protected FragmentOobeWelcomeBinding getViewBinding() {
		return FragmentOobeWelcomeBinding.inflate(getLayoutInflater());
	}

}
