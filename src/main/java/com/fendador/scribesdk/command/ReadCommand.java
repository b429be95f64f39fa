/*
 * A plain GATT read of one characteristic, identified by service and characteristic UUIDs; execute
 * resolves both through the base-class lookups and returns whether the read was started.
 */
package com.fendador.scribesdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class ReadCommand extends ScribeCommand {

    private UUID serviceUuid, characteristicUuid;

    /**
     * Leaves both UUIDs null, and execute then looks them up as null.
     */
    public ReadCommand() {
    }

    public ReadCommand(UUID serviceUuid, UUID characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    @Override
    public boolean execute(BluetoothGatt gatt) {
        BluetoothGattService service = findService(gatt, getServiceUuid());
        BluetoothGattCharacteristic characteristic = findCharacteristic(getCharUuid(), service);
        return gatt.readCharacteristic(characteristic);
    }

    @Override
    public UUID getCharUuid() {
        return characteristicUuid;
    }

    @Override
    public UUID getServiceUuid() {
        return serviceUuid;
    }

}
