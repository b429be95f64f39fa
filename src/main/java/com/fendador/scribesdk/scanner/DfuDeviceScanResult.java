/*
 * Marks a sighting that the scanners classified as DFU; it adds no data beyond the base result.
 */
package com.fendador.scribesdk.scanner;

public class DfuDeviceScanResult extends BaseScanResult {

    public DfuDeviceScanResult(String deviceName, String deviceAddress, Integer rssi, byte[] advertisingPacket) {
        super(deviceName, deviceAddress, rssi, advertisingPacket);
    }
}
