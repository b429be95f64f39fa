/*
 * Runs on each tick of the reconnect interval that ReconnectTask sets up, and decides whether to
 * stop, retry or give up. If the device is already connected, or maxAttempts connect calls have
 * been made, it completes the emitter, which ReconnectTask hands to takeUntil as the stop signal.
 * Otherwise it counts one more attempt and starts a connect whose failure ConnectErrorObserver
 * logs.
 */
package com.fendador.runscribe.service;

import io.reactivex.functions.Consumer;

import io.reactivex.subjects.PublishSubject;

class ReconnectCallback implements Consumer<Long> {
  final ReconnectTask task;
  final PublishSubject emitter;
  /**
   * A one-element array, so the count is shared with the local that ReconnectTask creates and
   * persists between ticks; only accept changes it.
   */
  final int[] attempts;
  final int maxAttempts;

  ReconnectCallback(ReconnectTask task, PublishSubject observable,
                    int[] i, int maxAttempts) {
    this.task = task;
    this.emitter = observable;
    this.attempts = i;
    this.maxAttempts = maxAttempts;
  }

  @Override
  public void accept(Long atLong) throws Exception {
    if (task.service.isConnected(task.device.getAddress())) {
      RunscribeService.getLogger().info("Scribe {} has been reconnected" +
          " after reboot.", task.device.getAddress());
      emitter.onComplete();
    } else {
      // With maxAttempts 3, the first three unconnected ticks make attempts 1 to 3, and the fourth
      // unconnected tick gives up; with 0, the first unconnected tick gives up. The connect is not
      // awaited, so the next tick's check may run while a connect is still in progress.
      if (attempts[0] < maxAttempts) {
        attempts[0]++;
        RunscribeService.getLogger().info("Connect scribe {}. Try {}",
            task.device.getAddress(), attempts[0]);

        task.service.connect(task.device.getAddress())
            .subscribe(new ConnectErrorObserver(this));
      } else {
        RunscribeService.getLogger().warn("Unable to reconnect to scribe");
        emitter.onComplete();
      }
    }
  }
}
