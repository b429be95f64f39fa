package com.fendador.scribesdk.scanner;

import v4.b_2;

public class DeviceScannerFactory {
    /**
     * Always returns the API 21 scanner, whatever the platform level.
     */
    public static DeviceScanner create(b_2 eventBus) {
        return new DeviceScannerLollipop(eventBus);
    }
}
