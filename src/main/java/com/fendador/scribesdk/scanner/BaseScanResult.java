/*
 * Holds the data from one advertising sighting: device name, address, signal strength and the raw
 * advertisement bytes. Only the RSSI can change after construction. DeviceScanner overwrites it on
 * the cached instance when a known device is seen again with a different signal.
 */
package com.fendador.scribesdk.scanner;

import java.util.Arrays;

public abstract class BaseScanResult {

    protected final String deviceName;
    protected final String deviceAddress;
    /**
     * Not final, so a repeated sighting can overwrite it in place. DeviceScanner compares it with
     * equals, so it must be non-null there.
     */
    protected Integer rssi;
    protected final byte[] advertisingPacket;

    protected BaseScanResult(String deviceName, String deviceAddress, Integer rssi, byte[] advertisingPacket) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.rssi = rssi;
        this.advertisingPacket = advertisingPacket;
    }

    public byte[] getAdvertisingPacket() {
        return advertisingPacket;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }


    @Override
    public String toString() {
        return "BaseScanResult{" +
                "mDeviceName='" + deviceName + '\'' +
                ", mDeviceAddress='" + deviceAddress + '\'' +
                ", mRssi=" + rssi +
                ", mAdvertisingPacket=" + Arrays.toString(advertisingPacket) +
                '}';
    }

}
