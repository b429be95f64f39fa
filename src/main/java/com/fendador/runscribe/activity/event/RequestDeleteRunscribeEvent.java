/*
 * Immutable event that names, by its address, the device whose deletion is being requested.
 */
package com.fendador.runscribe.activity.event;

public class RequestDeleteRunscribeEvent {

    private final String deviceAddress;

    public RequestDeleteRunscribeEvent(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
