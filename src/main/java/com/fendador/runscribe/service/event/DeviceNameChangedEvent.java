package com.fendador.runscribe.service.event;

/**
 * Posted when a pod has been renamed. Both values may be null when only a refresh is wanted.
 */
public class DeviceNameChangedEvent {

    private final String address;
    private final String name;

    public DeviceNameChangedEvent(String address, String name) {
        this.address = address;
        this.name = name;
    }
}
