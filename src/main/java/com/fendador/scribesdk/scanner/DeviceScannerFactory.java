/*
 * Always builds a DeviceScannerLollipop bound to the given event bus.
 */
package com.fendador.scribesdk.scanner;

import com.squareup.otto.Bus;

public class DeviceScannerFactory {
    public static DeviceScanner create(Bus eventBus) {
        return new DeviceScannerLollipop(eventBus);
    }
}
