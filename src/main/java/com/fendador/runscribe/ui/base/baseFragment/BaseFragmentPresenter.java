package com.fendador.runscribe.ui.base.baseFragment;

import d5.a_2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the view and one a_2 per start-stop cycle: onStop calls d() on it, and onStart replaces
 * it.
 */
public class BaseFragmentPresenter<V extends IBaseFragment> implements IBaseFragmentPresenter {
    private final static Logger LOG = LoggerFactory.getLogger(BaseFragmentPresenter.class);

    protected V view;
    protected a_2 disposable = new a_2();

    public BaseFragmentPresenter(V view) {
        this.view = view;
    }

    @Override
    public void onStart() {
        // Recreate the container if it was never set or is already disposed
        if (this.disposable == null || this.disposable.g()) {
            this.disposable = new a_2();
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        // Subclasses can reassign the protected field, so it may be null here.
        if (this.disposable != null) {
            this.disposable.d();
        }
    }
}
