/*
 * Handler task that shows the fragment's reconnection-failed dialog for the observer's device
 * address after the last allowed attempt fails.
 */
package com.fendador.runscribe.activity.setup;

class VerificationFailedTask implements Runnable {

  final DeviceRecoveryObserver observer;

  VerificationFailedTask(DeviceRecoveryObserver observer) {
    this.observer = observer;
  }

  @Override
  public void run() {
    observer.fragment.notifyVerificationFailed(observer.deviceAddress);
  }
}
