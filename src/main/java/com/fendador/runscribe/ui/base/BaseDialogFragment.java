/*
 * Base for dialogs built on a view binding. A subclass supplies the inflated binding and wires its
 * clicks, and the base holds that binding only between onCreateView and onDestroyView.
 */
package com.fendador.runscribe.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.viewbinding.ViewBinding;

public abstract class BaseDialogFragment<VB extends ViewBinding> extends DialogFragment {

    protected VB binding;

    protected abstract VB getViewBinding();

    protected abstract void initOnClickListeners();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container passed in go unused, because the subclass's getViewBinding
        // does the inflating.
        binding = getViewBinding();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this point the binding is null, so no code may touch it; onViewCreated runs
        // earlier, so the listeners it sets up can use the binding.
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initOnClickListeners();
    }
}
