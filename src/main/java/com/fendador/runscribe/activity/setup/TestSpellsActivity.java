package com.fendador.runscribe.activity.setup;

import com.fendador.runscribe.activity.AbstractWizardActivity;
import com.fendador.runscribe.activity.SpellFragment;

public class TestSpellsActivity extends AbstractWizardActivity {

	/**
	 * Starts this wizard directly at the device search step.
	 */
	@Override
	protected SpellFragment getFirstSpell() {
		return new SearchForRunscribeFragment();
	}
}
