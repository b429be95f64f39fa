package com.fendador.runscribe.ui.base.baseFragment;

import io.reactivex.disposables.CompositeDisposable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the view and one CompositeDisposable per start-stop cycle: onStop calls dispose() on it,
 * and onStart replaces it.
 */
public class BaseFragmentPresenter<V extends IBaseFragment> implements IBaseFragmentPresenter {
    private final static Logger LOG = LoggerFactory.getLogger(BaseFragmentPresenter.class);

    protected V view;
    protected CompositeDisposable disposable = new CompositeDisposable();

    public BaseFragmentPresenter(V view) {
        this.view = view;
    }

    @Override
    public void onStart() {
        // Recreate the container if it was never set or is already disposed
        if (this.disposable == null || this.disposable.isDisposed()) {
            this.disposable = new CompositeDisposable();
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
            this.disposable.dispose();
        }
    }
}
