/*
 * Holds an address string that is fixed at construction and exposed read-only.
 */
package com.fendador.runscribe.service.event;

public class DeviceDeletedEvent {

    private final String address;

    public DeviceDeletedEvent(String address) {
        this.address = address;
    }

    public String getAddress() {
        return this.address;
    }
}
