/*
 * Used after PrimaryPodReconciler saves another pod as primary: it ignores the saved device and
 * emits the reconciler's primaryDevice, so the chain keeps yielding the device the user edited.
 */
package com.fendador.runscribe.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import com.fendador.runscribe.model.UserDevice;

import io.reactivex.functions.Function;

class KeepDeviceFunction implements Function<UserDevice, ObservableSource<UserDevice>> {
    final PrimaryPodReconciler reconciler;

    KeepDeviceFunction(PrimaryPodReconciler reconciler) {
        this.reconciler = reconciler;
    }

    @Override
    public ObservableSource<UserDevice> apply(UserDevice userDevice) throws Exception {
        return Observable.just(this.reconciler.primaryDevice);
    }
}
