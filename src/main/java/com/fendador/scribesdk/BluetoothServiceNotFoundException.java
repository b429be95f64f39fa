package com.fendador.scribesdk;

import java.util.UUID;

/**
 * <p>
 * Thrown to signal that a Bluetooth GATT service was not found.
 */
public class BluetoothServiceNotFoundException extends RuntimeException {

    private UUID serviceUuid;

    /**
     * create passes characteristic UUIDs here as well as service UUIDs.
     */
    public BluetoothServiceNotFoundException(String message, UUID serviceUuid) {
        super(message);
        this.serviceUuid = serviceUuid;
    }

}
