package com.fendador.runscribe.firmware;

import android.app.Activity;

import com.fendador.runscribe.activity.DfuActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Service used to update the Nordic chip firmware.
 */
public class FirmwareIntentService
    extends DfuBaseService {

  /**
   * Tapping the DFU service notification opens DfuActivity.
   */
  @Override
  protected Class<? extends Activity> getNotificationTarget() {
    return DfuActivity.class;
  }
}
