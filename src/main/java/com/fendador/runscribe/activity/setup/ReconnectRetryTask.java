/*
 * Handler task that runs one more post-upgrade reconnection through the fragment, using the
 * observer's device address.
 */
package com.fendador.runscribe.activity.setup;

class ReconnectRetryTask implements Runnable {

  final DeviceRecoveryObserver observer;

  ReconnectRetryTask(DeviceRecoveryObserver observer) {
    this.observer = observer;
  }

  @Override
  public void run() {
    observer.fragment.reconnect(observer.deviceAddress);
  }
}
