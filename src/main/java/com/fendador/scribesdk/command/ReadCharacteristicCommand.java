/*
 * Wraps a single GATT characteristic read and signals a caller-supplied CountDownLatch when the
 * read completes. execute locates the service and characteristic by UUID, keeps the characteristic
 * and starts the read. onComplete counts the latch down, so a thread waiting on it can then fetch
 * the result through getCharacteristic.
 */
package com.fendador.scribesdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class ReadCharacteristicCommand extends ScribeCommand {

    private final CountDownLatch latch;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    /**
     * Set only by execute, so it is null until execute has run.
     */
    private BluetoothGattCharacteristic characteristic;

    public ReadCharacteristicCommand(CountDownLatch latch, UUID serviceUuid, UUID characteristicUuid) {
        this.latch = latch;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    @Override
    public boolean execute(BluetoothGatt gatt) {
        BluetoothGattService service = ScribeCommand.findService(gatt, getServiceUuid());
        characteristic = ScribeCommand.findCharacteristic(getCharUuid(), service);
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

    @Override
    public void onComplete() {
        latch.countDown();
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }
}
