/*
 * Scan result that also carries the ScribeDevice built for the sighting. Its name and address are
 * read from that device, so the device must not be null.
 */
package com.fendador.scribesdk.scanner;

import com.fendador.scribesdk.model.ScribeDevice;

public class ScribeDeviceScanResult extends BaseScanResult {

    private final ScribeDevice device;

    public ScribeDeviceScanResult(ScribeDevice device, Integer rssi, byte[] advertisingPacket) {
        super(device.getName(), device.getAddress(), rssi, advertisingPacket);
        this.device = device;
    }

    public ScribeDevice getDevice() {
        return device;
    }
}
