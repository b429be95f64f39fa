/*
 * Base for every command sent to the Scribe over GATT. Subclasses name a service UUID and a
 * characteristic UUID, and their execute resolves both through the two lookup helpers before it
 * writes. The helpers throw instead of returning null, so a missing service or characteristic
 * comes out of execute as an exception, not as a false return.
 */
package com.fendador.scribesdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.fendador.scribesdk.BluetoothServiceNotFoundException;
import com.fendador.scribesdk.CharacteristicNotFoundException;

import java.util.UUID;

public abstract class ScribeCommand extends ScribeCommunicationObject {

    /**
     * Throws CharacteristicNotFoundException carrying the UUID when the service lacks it, so
     * callers can use the result without a null check.
     */
    protected static BluetoothGattCharacteristic findCharacteristic(UUID charUuid, BluetoothGattService scribeService) {
        BluetoothGattCharacteristic characteristic = scribeService.getCharacteristic(charUuid);

        if (characteristic == null) {
            throw new CharacteristicNotFoundException("Could not find characteristic with UUID: " + charUuid, charUuid);
        }

        return characteristic;
    }

    protected static BluetoothGattService findService(BluetoothGatt bluetoothGatt, UUID serviceUuid) {
        BluetoothGattService scribeService = bluetoothGatt.getService(serviceUuid);

        if (scribeService == null) {
            throw new BluetoothServiceNotFoundException("Could not find service with UUID: " + serviceUuid, serviceUuid);
        }

        return scribeService;
    }

    /**
     * Implementations return whether Android accepted the GATT operation. The outcome itself
     * arrives asynchronously.
     */
    public abstract boolean execute(BluetoothGatt bluetoothGatt);

    public abstract UUID getCharUuid();

    public abstract UUID getServiceUuid();

    /**
     * Defaults to true. ScribeDataCommand maps true to WRITE_TYPE_DEFAULT and false to
     * WRITE_TYPE_NO_RESPONSE.
     */
    public boolean usesWriteResponse() {
        return true;
    }

    /**
     * Empty hook. SetCharNotificationCommand overrides it to release its latch.
     */
    public void onComplete() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " {\n" +
                "  ServiceUUID: " + getServiceUuid() + ";\n" +
                "  CharUUID: " + getCharUuid() + "\n" +
                "}";
    }
}
