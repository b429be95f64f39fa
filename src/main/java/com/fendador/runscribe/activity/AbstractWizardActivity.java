/*
 * Shows a wizard as a series of SpellFragment steps in the single R.id.current_spell container.
 * useSpell replaces the shown step with a new one. Once a historical step has been shown, every
 * later step is pushed onto the back stack, so a back press can return to it. A back stack
 * listener keeps mCurrentSpell in line with the fragment actually in the container. The current
 * step's tag, the root flag and a string map shared by the steps survive recreation through the
 * instance state bundle. Subclasses supply the opening step through getFirstSpell.
 */
package com.fendador.runscribe.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.ActivityWizardBinding;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity that walks the user in a linear fashion to the completion of some step.
 */
public abstract class AbstractWizardActivity extends ScribeActivity<ActivityWizardBinding> {
    private static final String CURRENT_SPELL_KEY = "CURRENT_SPELL_KEY";
    /**
     * Prefix used as the key of the nested bundle that holds the spell book entries.
     */
    private static final String SPELL_BOOK = "SPELL_BOOK_";
    /**
     * Bundle key for mRootSpellSet, so it stays true across recreation.
     */
    private static final String ROOT_SPELL_SET_KEY = "ROOT_SPELL_SET_KEY";
    private static final Logger LOG = LoggerFactory.getLogger(AbstractWizardActivity.class);

    /**
     * String map the steps share through getSpellBook; it starts empty in every onCreate and is
     * refilled from the saved bundle.
     */
    private HashMap<String, String> mSpellBook;
    /**
     * Turns true once a historical spell has been shown and is only ever OR-ed, never cleared, so
     * from then on each new step goes onto the back stack.
     */
    private boolean mRootSpellSet;
    /**
     * Fragment in the container; null until the first setCurrentSpell call.
     */
    private SpellFragment mCurrentSpell;
    /**
     * Transaction tag of the current step, used as both the fragment tag and the back stack entry
     * name, and saved for recreation.
     */
    private String mCurrentSpellKey;

    @Override
    protected void initOnClickListeners() {
        // do nothing
    }

    /**
     * Runs after each back stack change and reads whichever SpellFragment now fills the container.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                SpellFragment latestSpell = (SpellFragment) fm.findFragmentById(R.id.current_spell);

                // Reference comparison: setCurrentSpell stores the new fragment before its
                // transaction runs, so a forward push is not resumed twice here, while a pop that
                // reveals an earlier step is.
                if (mCurrentSpell != latestSpell) {
                    mCurrentSpell = latestSpell;
                    mCurrentSpell.onFragmentResume();
                }
            }
        }
    };

    @Override
    protected ActivityWizardBinding getViewBinding() {
        return ActivityWizardBinding.inflate(getLayoutInflater());
    }

    /**
     * Called only on a fresh start, from onCreate.
     */
    protected abstract SpellFragment getFirstSpell();

    private void setCurrentSpell(SpellFragment spellFragment) {
        // False only for the very first step, so that step appears without a slide animation.
        boolean goingForward = mCurrentSpell != null;
        mCurrentSpellKey = spellFragment.getTransactionTagName();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A spell that is not historical does not stay behind the new one
        if (mCurrentSpell != null && !mCurrentSpell.isHistorical()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(0, R.anim.slide_out_left)
                    .remove(mCurrentSpell)
                    .commitAllowingStateLoss();
            // popBackStack throws once state is saved, so the pop is skipped then and only the
            // removal above is committed.
            if (!fragmentManager.isStateSaved()) {
                getSupportFragmentManager().popBackStack();
            }
        }
        mCurrentSpell = spellFragment;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (goingForward) {
            // Enter, exit, pop-enter and pop-exit animations, so a back press plays the mirror of
            // the forward slide.
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);
        }
        transaction.replace(R.id.current_spell, spellFragment, mCurrentSpellKey);
        // Reads the flag before the update below, so the first historical step is not pushed
        // itself; e.g. historical A then B: A is not pushed, B is pushed under B's tag, and back
        // returns to A.
        if (mRootSpellSet) {
            transaction.addToBackStack(mCurrentSpellKey);
        }
        // Allows the commit after onSaveInstanceState, at the cost that the change may be lost if
        // the activity is recreated.
        transaction.commitAllowingStateLoss();
        mRootSpellSet |= mCurrentSpell.isHistorical();
        LOG.info("Root spell set: {}", mRootSpellSet);
    }

    /**
     * Returns the field itself, so entries callers put here are written out by
     * onSaveInstanceState.
     */
    public Map<String, String> getSpellBook() {
        return mSpellBook;
    }

    /**
     * Shows the given spell as the current step of the wizard.
     */
    public void useSpell(SpellFragment spellFragment) {
        setCurrentSpell(spellFragment);
    }

    /**
     * Lets the current spell handle the back press first.
     */
    @Override
    public void onBackPressed() {
        // The step gets first refusal; only when there is no step or it returns false does default
        // handling pop the back stack or finish.
        if (mCurrentSpell == null || !mCurrentSpell.handleBackPress()) {
            LOG.info("Fragment didn't handle it, mCurrentSpell = {}", mCurrentSpell);
            super.onBackPressed();
        }
    }

    /**
     * Skips the current step's handleBackPress and goes straight to default back handling.
     */
    public void goBackNow() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("Wizard created, savedInstanceState: {}", savedInstanceState);
        mSpellBook = new HashMap<>();
        if (savedInstanceState == null) {
            SpellFragment firstSpell = getFirstSpell();
            mCurrentSpellKey = firstSpell.getTransactionTagName();
            setCurrentSpell(firstSpell);
        } else {
            // An absent key yields "", in which case no step is re-set.
            mCurrentSpellKey = savedInstanceState.getString(CURRENT_SPELL_KEY, "");
            if (!"".equals(mCurrentSpellKey)) {
                SpellFragment spellFragment = (SpellFragment) getSupportFragmentManager().findFragmentByTag(mCurrentSpellKey);
                // mCurrentSpell is still null here, so setCurrentSpell neither removes anything
                // nor animates.
                setCurrentSpell(spellFragment);
            }
            // Restored only after the step above, so that re-replace is not pushed onto the back
            // stack.
            mRootSpellSet |= savedInstanceState.getBoolean(ROOT_SPELL_SET_KEY, false);

            Bundle spellBookSerialization = savedInstanceState.getBundle(SPELL_BOOK);
            if (spellBookSerialization != null) {
                for (String key : spellBookSerialization.keySet()) {
                    mSpellBook.put(key, spellBookSerialization.getString(key));
                }
            }
        }
        getSupportFragmentManager().addOnBackStackChangedListener(mBackStackListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LOG.info("Saved spellbook:");
        outState.putString(CURRENT_SPELL_KEY, mCurrentSpellKey);
        outState.putBoolean(ROOT_SPELL_SET_KEY, mRootSpellSet);
        // Copies each map entry as a string into a nested bundle, which onCreate reads back key by
        // key.
        Bundle spellBookSerialization = new Bundle();
        for (Map.Entry<String, String> e : mSpellBook.entrySet()) {
            spellBookSerialization.putString(e.getKey(), e.getValue());
        }
        outState.putBundle(SPELL_BOOK, spellBookSerialization);
        super.onSaveInstanceState(outState);
    }
}
