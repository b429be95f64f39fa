/*
 * Logs each failed connect attempt that ReconnectCallback starts, naming the device address taken
 * from the callback's task; only the error event is overridden here.
 */
package com.fendador.runscribe.service;

import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.model.ScribeDevice;

class ConnectErrorObserver
    extends CustomFullObserver<ScribeDevice> {

  final ReconnectCallback callback;

  ConnectErrorObserver(ReconnectCallback reconnectCallback) {
    this.callback = reconnectCallback;
  }

  @Override
  public void onError(Throwable e) {
    RunscribeService.getLogger().error("Cannot connect to scribe {}",
        callback.task.device.getAddress(), e);
  }
}
