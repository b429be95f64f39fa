/*
 * Pairs a stored UserDevice with UI-only state: connection state, update availability and
 * calibration need. Most getters read through to the wrapped device at each call.
 */
package com.fendador.runscribe.model;

import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;

/*
 * Class to wrap a UserDevice and any data that is related to the UI.
 */
public class MenuDevice {

  private UserDevice mUserDevice;
  /**
   * Starts as DISCONNECTED until setState supplies a live state.
   */
  private DeviceState mState = DeviceState.DISCONNECTED;
  private boolean mFirmwareUpdateAvailable;
  private boolean mNeedDMPCalibration;

  public MenuDevice(UserDevice userDevice) {
    mUserDevice = userDevice;
  }

  public String getAddress() {
    return mUserDevice.getAddress();
  }

  public HardwareVersion getHardwareVersion() {
    // Parses the device's version string on every call instead of caching it.
    return HardwareVersion.fromVersionString(mUserDevice.getHardwareVersion());
  }

  public int getLedColor() {
    return mUserDevice.getLedColor();
  }

  public String getName() {
    return mUserDevice.getName();
  }

  public String getSerialNumber() {
    return mUserDevice.getSerialNumber();
  }

  public DeviceState getState() {
    return mState;
  }

  /**
   * Inverts the device's charge flag.
   */
  public boolean isBatteryLow() {
    return !mUserDevice.isBatteryChargeOk();
  }

  public boolean isFirmwareUpdateAvailable() {
    return mFirmwareUpdateAvailable;
  }

  /**
   * True only when the device is mounted sacrally and its protocol lacks sacral support; every
   * other mount location returns false.
   */
  public boolean isFirmwareUpdateRequired() {
    if ( mUserDevice.getMountLocation() == Placement.SACRAL.getValue() && !mUserDevice.getProtocol().isSacralSupported()) {
      return true;
    }

    return false;
  }

  /**
   * Like update availability, this defaults to false until set from outside.
   */
  public boolean isNeedDMPCalibration() {
    return mNeedDMPCalibration;
  }

  public boolean isPrimary() {
    return mUserDevice.isPrimaryPod();
  }

  public boolean isTravelModeEnabled() {
    return mUserDevice.isTravelModeEnabled();
  }

  public void setFirmwareUpdateAvailable(boolean fwAvailable) {
    mFirmwareUpdateAvailable = fwAvailable;
  }
  public void setNeedDMPCalibration(boolean value) {
    this.mNeedDMPCalibration = value;
  }
  public void setState(DeviceState bleDeviceState) {
    mState = bleDeviceState;
  }
}
