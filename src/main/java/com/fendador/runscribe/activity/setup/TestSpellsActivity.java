package com.fendador.runscribe.activity.setup;

import com.fendador.runscribe.activity.AbstractWizardActivity;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.scribesdk.model.Placement;

public class TestSpellsActivity extends AbstractWizardActivity {

	/**
	 * Starts this wizard directly at the device search step.
	 */
	@Override
	protected SpellFragment getFirstSpell() {
		// The search step reads both keys, which DeviceSetupActivity puts in its spell book first.
		getSpellBook().put(DeviceSetupActivity.SETUP_FLOW_KEY, DeviceSetupActivity.SETUP_ADD_DEVICE_FLOW);
		getSpellBook().put(DeviceSetupActivity.SETUP_MOUNT_KEY, Placement.UNKNOWN.name());
		return new SearchForRunscribeFragment();
	}
}
