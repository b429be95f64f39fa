package com.fendador.runscribe.ui.base.baseActivity;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Keeps the view and one CompositeDisposable per start-stop cycle: onStop calls dispose() on it,
 * and onStart replaces it.
 */
public class BaseActivityPresenter<V extends IBaseActivity> implements IBaseActivityPresenter {

    protected V view;
    protected CompositeDisposable disposable = new CompositeDisposable();

    public BaseActivityPresenter(V view) {
        this.view = view;
    }

    @Override
    public void onStart() {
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
        if (this.disposable != null) {
            this.disposable.dispose();
        }
    }
}
