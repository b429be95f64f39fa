package com.fendador.runscribe.ui.base.baseFragment;

import android.os.Bundle;

import androidx.viewbinding.ViewBinding;

import com.fendador.runscribe.activity.RunscribeServiceFragment;

/**
 * Service-bound fragment with a presenter. The presenter is created in onCreate, before the view,
 * and receives the fragment's start, resume, pause and stop.
 */
public abstract class BaseFragment<P extends IBaseFragmentPresenter, VB extends ViewBinding>
        extends RunscribeServiceFragment<VB> implements IBaseFragment {

    protected P presenter;

    protected abstract P initPresenter();

    /**
     * Runs the action on the host activity's UI thread; nothing runs once the fragment is detached.
     */
    protected void runOnUiThread(Runnable action) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(action);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = initPresenter();
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onStop();
    }
}
