package com.fendador.runscribe.service;

import a5.k_2;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.scribesdk.model.ScribeDevice;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import v5.a_2;

import w5.b_2;

/**
 * Timer job for one device: drops the link, logs a 5-second wait, then retries connecting until
 * connected or the configured retry count is spent.
 */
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
    int maxAttempts = ConfigurationManager.getInstance().getDMPCalibrationStatusCmdRetryCount();
    // One-element array so the callback can bump the count; a plain local int is final here and
    // could not change.
    final int[] i = {0};
    final b_2 observable = b_2.J0();
    k_2.U(5L, TimeUnit.SECONDS, a_2.d())
        .B(new ReconnectCallback(this, observable, i, maxAttempts))
        .s0(observable)
        .h0();
  }
}
