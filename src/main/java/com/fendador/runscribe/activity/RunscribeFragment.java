/*
 * A base fragment that inflates its view binding, keeps the host activity and event bus, and
 * configures the host's toolbar from a toolbar mode. The toolbar is configured when the view is
 * created and again on every resume. Subclasses supply the binding and click listeners, and the
 * listeners are set in onViewCreated once the binding exists. binding is valid only between
 * onCreateView and onDestroyView, and mActivity only between onAttach and onDetach.
 */
package com.fendador.runscribe.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.Fragment;

import com.fendador.runscribe.RunscribeApp;

import androidx.viewbinding.ViewBinding;
import com.squareup.otto.Bus;

public abstract class RunscribeFragment<VB extends ViewBinding> extends Fragment {
    public enum ToolbarMode {
        TITLE, SPINNER, NAMED_TITLE, PROFILE_TITLE
    }

    protected Activity mActivity;
    protected Bus mBus;
    private ToolbarMode toolbarMode;

    protected abstract VB getViewBinding();
    protected VB binding;

    protected CharSequence buildTitle() {
        // Returns null while detached.
        return mActivity == null ? null : UIUtils.runScribeBrandedText(mActivity.getApplicationContext());
    }
    
    /**
     * Subclasses using SPINNER mode override this to supply their adapter.
     */
    protected SpinnerAdapter buildSpinnerAdapter() {
        return null;
    }

    /**
     * Falls back to TITLE when no mode has been set.
     */
    protected ToolbarMode getToolbarMode() {
        if(toolbarMode != null) {
            return toolbarMode;
        }

        return ToolbarMode.TITLE;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    protected abstract void initOnClickListeners();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBus = RunscribeApp.getBus();

        // The inflater and container are not passed on, so the subclass inflates its binding by
        // itself.
        binding = getViewBinding();
        View v = binding.getRoot();

        refreshTitle();
        
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference lets the destroyed views be released, so binding must not be used
        // after this.
        binding = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initOnClickListeners();
    }

    /**
     * NAMED_TITLE and PROFILE_TITLE cast the host to ScribeActivity, while the spinner branch
     * checks the type first.
     */
    protected void refreshTitle() {
        if (mActivity != null) {
            if (getToolbarMode() == ToolbarMode.TITLE) {
                mActivity.setTitle(buildTitle());
            } else if(getToolbarMode() == ToolbarMode.NAMED_TITLE) {
                ((ScribeActivity<?>)mActivity).showNamedTitle();
            } else if(getToolbarMode() == ToolbarMode.PROFILE_TITLE) {
                ((ScribeActivity<?>)mActivity).showProfileTitle();
            } else {
                if (mActivity instanceof ScribeActivity) {
                    ScribeActivity<?> scribeActivity = (ScribeActivity<?>) mActivity;
                    
                    // The adapter is built only when the host has none yet, and later refreshes
                    // just show the spinner.
                    if (!scribeActivity.isAdapterSet()) {
                        scribeActivity.useSpinnerAdapter(buildSpinnerAdapter());
                    } else {
                        scribeActivity.showSpinner();
                    }
                }
            }
        }
    }

    /**
     * Takes effect at the next refreshTitle, which runs in onCreateView and onResume.
     */
    public void setToolbarMode(ToolbarMode toolbarMode) {
        this.toolbarMode = toolbarMode;
    }
}
