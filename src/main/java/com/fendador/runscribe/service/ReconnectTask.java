/*
 * Disconnects the scribe device when the timer fires, then polls for it to reconnect. run returns
 * at once: an interval on a new thread ticks every 5 seconds, the first tick after 5 seconds, and
 * feeds ReconnectCallback. The callback shares the attempt counter and stop subject created here
 * and retries the connection until it succeeds or the configured retry count is used up.
 */
package com.fendador.runscribe.service;

import io.reactivex.Observable;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.scribesdk.model.ScribeDevice;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.subjects.PublishSubject;

class ReconnectTask extends TimerTask {
  final RunscribeService service;
  final ScribeDevice device;

  ReconnectTask(RunscribeService service, ScribeDevice device) {
    this.service = service;
    this.device = device;
  }

  @Override
  public void run() {
    device.disconnect();
    RunscribeService.getLogger().info("Wait 5 sec and reconnect to scribe {}", device.getAddress());
    // The callback treats this configuration value as the number of connect calls to make before
    // giving up.
    int maxAttempts = ConfigurationManager.getInstance().getDMPCalibrationStatusCmdRetryCount();
    final int[] i = {0};
    final PublishSubject observable = PublishSubject.create();
    // doOnNext sits before takeUntil, so the callback runs on every tick until it completes the
    // subject.
    Observable.interval(5L, TimeUnit.SECONDS, Schedulers.newThread())
        .doOnNext(new ReconnectCallback(this, observable, i, maxAttempts))
        .takeUntil(observable)
        .subscribe();
  }
}
