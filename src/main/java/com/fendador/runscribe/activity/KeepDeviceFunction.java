package com.fendador.runscribe.activity;

import a5.k_2;
import a5.o_2;

import com.fendador.runscribe.model.UserDevice;

import f5.f_2;

/**
 * Discards the saved device and emits the reconciler's edited device, so the next steps see the
 * device whose configuration changed.
 */
class KeepDeviceFunction implements f_2<UserDevice, o_2<UserDevice>> {
    final PrimaryPodReconciler reconciler;

    KeepDeviceFunction(PrimaryPodReconciler reconciler) {
        this.reconciler = reconciler;
    }

    @Override
    public o_2<UserDevice> apply(UserDevice userDevice) throws Exception {
        return k_2.W(this.reconciler.primaryDevice);
    }
}
