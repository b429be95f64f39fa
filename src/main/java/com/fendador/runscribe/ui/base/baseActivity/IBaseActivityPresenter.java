/*
 * Lifecycle callbacks an activity hands to its presenter, from start to stop.
 */
package com.fendador.runscribe.ui.base.baseActivity;

public interface IBaseActivityPresenter {

    void onStart();

    void onResume();

    void onPause();

    void onStop();
}
