package com.fendador.runscribe.ui.base.baseActivity;

import android.os.Bundle;

import androidx.viewbinding.ViewBinding;

import com.fendador.runscribe.activity.ScribeServiceActivity;

/**
 * Service-bound activity with a presenter. The presenter is created before the view binding and
 * receives the activity's start, resume, pause and stop.
 */
public abstract class BaseActivity<P extends IBaseActivityPresenter, VB extends ViewBinding>
        extends ScribeServiceActivity<VB> implements IBaseActivity {

    protected P presenter;

    protected abstract P initPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        presenter = initPresenter();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.onStop();
    }
}
