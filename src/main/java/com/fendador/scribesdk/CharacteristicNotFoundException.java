package com.fendador.scribesdk;

import java.util.UUID;

/**
 * <p>
 * Thrown to indicate that the expected Bluetooth GATT characteristic was not found.
 */
public class CharacteristicNotFoundException extends RuntimeException {

    private UUID characteristicUuid;

    /**
     * Carries the UUID of the missing characteristic, the same way
     * BluetoothServiceNotFoundException keeps its UUID.
     */
    public CharacteristicNotFoundException(String message, UUID characteristicUuid) {
        super(message);
        this.characteristicUuid = characteristicUuid;
    }

}
