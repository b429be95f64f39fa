/*
 * Mutable row state for one device in the sync list, read by SyncDeviceViewHolder.bind. Callers
 * update the public fields and then rebind the row. create builds a DISCONNECTED entry with
 * progress 0 from a UserDevice.
 */
package com.fendador.runscribe.activity.sync;

import android.view.View;

import com.fendador.runscribe.model.UserDevice;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.HardwareVersion;

public class SyncDeviceViewModel {

  public DeviceState deviceState;
  public String address;
  public String deviceName;
  public int ledColorCode;
  public HardwareVersion hardwareVersion;
  public boolean uploading;
  public int progress;
  public int totalFiles;
  public int fileNumber;
  public boolean complete;
  public boolean error;

  /**
   * Stays null until setOnRetry is called; bind hands this value to the retry button as is.
   */
  private View.OnClickListener mOnRetry;

  public View.OnClickListener getOnRetry() {
    return mOnRetry;
  }

  public void setOnRetry(View.OnClickListener onRetry) {
    mOnRetry = onRetry;
  }

  public static SyncDeviceViewModel create(UserDevice userDevice) {
    final SyncDeviceViewModel vm = new SyncDeviceViewModel();
    vm.deviceState = DeviceState.DISCONNECTED;
    vm.address = userDevice.getAddress();
    vm.deviceName = userDevice.getName();
    vm.ledColorCode = userDevice.getLedColor();
    // The stored version string is parsed here, and the holder uses the result with ledColorCode
    // to build the icon.
    vm.hardwareVersion = HardwareVersion.fromVersionString(userDevice.getHardwareVersion());
    vm.progress = 0;
    return vm;
  }
}
