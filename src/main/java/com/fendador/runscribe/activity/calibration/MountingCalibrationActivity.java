/*
 * Hosts the mounting calibration wizard, whose first step is MountingCalibrationPrepareFragment,
 * and slides down on exit.
 */
package com.fendador.runscribe.activity.calibration;

import android.os.Bundle;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.AbstractWizardActivity;
import com.fendador.runscribe.activity.SpellFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MountingCalibrationActivity extends AbstractWizardActivity {

	private static final Logger LOG = LoggerFactory.getLogger(MountingCalibrationActivity.class);
	/**
	 * Keys for passing left, right and sacral device addresses; this class only declares them.
	 */
	public static final String LEFT_DEVICE_ADDRESS_KEY = "LEFT_DEVICE_ADDRESS_KEY";
	public static final String RIGHT_DEVICE_ADDRESS_KEY = "RIGHT_DEVICE_ADDRESS_KEY";
	public static final String SACRAL_DEVICE_ADDRESS_KEY = "SACRAL_DEVICE_ADDRESS_KEY";
	
	@Override
	protected SpellFragment getFirstSpell() {
		return new MountingCalibrationPrepareFragment();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish() so the stay and slide-down animations replace the default
		// exit transition.
		overridePendingTransition(R.anim.stay, R.anim.slide_down);
	}

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
    }
}
