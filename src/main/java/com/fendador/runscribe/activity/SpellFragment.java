/*
 * Base class for wizard step fragments that read and write a string map owned by the hosting
 * AbstractWizardActivity, keyed by inscription, so that values set in one step can be read by
 * later steps.
 */
package com.fendador.runscribe.activity;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import androidx.viewbinding.ViewBinding;

/**
 * Fragment component that is to be used in {@link AbstractWizardActivity}.
 */
abstract public class SpellFragment<VB extends ViewBinding> extends RunscribeServiceFragment<VB> {
    private static final Logger LOG = LoggerFactory.getLogger(SpellFragment.class);

    public boolean containsInscription(String inscription) {
        return getSpellBook().containsKey(inscription);
    }

    public Map<String, String> getSpellBook() {
        return getWizard().getSpellBook();
    }

    public String getTransactionTagName() {
        // Uses the simple class name as the tag, so two instances of the same subclass share one
        // tag.
        return this.getClass().getSimpleName();
    }

    public AbstractWizardActivity getWizard() {
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        return (AbstractWizardActivity) mActivity;
    }

    public boolean handleBackPress() {
        // Returning false leaves the back press to the host; subclasses override this to consume
        // it.
        return false;
    }

    public boolean isHistorical() {
        return true;
    }

    /**
     * Called when the fragment is resumed from the back stack.
     */
    public void onFragmentResume() {
        LOG.info("Just been resumed from the back stack");
    }

    public void scribe(String inscription, String value) {
        getSpellBook().put(inscription, value);
    }
}
