/*
 * Immutable event describing a selected device by address, name, hardware version and serial
 * number, each set once in the constructor and exposed through a getter. No value is checked, so
 * any of them is null if the sender passed null.
 */
package com.fendador.runscribe.activity.event;

import com.fendador.scribesdk.model.HardwareVersion;

public class RunscribeSelectedEvent {

    private final String mDeviceAddress;
    private final String mDeviceName;
    private final HardwareVersion mHardwareVersion;
    private final String mSerialNumber;

    public RunscribeSelectedEvent(String deviceAddress, String deviceName,
                                  HardwareVersion hardwareVersion, String serialNumber) {
        mDeviceAddress = deviceAddress;
        mDeviceName = deviceName;
        mHardwareVersion = hardwareVersion;
        mSerialNumber = serialNumber;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public HardwareVersion getHardwareVersion() {
        return mHardwareVersion;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }
}
