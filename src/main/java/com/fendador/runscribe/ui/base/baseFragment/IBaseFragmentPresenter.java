/*
 * Lifecycle hooks a fragment's presenter receives, from onStart to onStop.
 */
package com.fendador.runscribe.ui.base.baseFragment;

public interface IBaseFragmentPresenter {

    void onStart();

    void onResume();

    void onPause();

    void onStop();
}
