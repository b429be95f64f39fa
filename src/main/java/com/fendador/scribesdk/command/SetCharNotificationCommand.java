/*
 * Turns notifications for one characteristic on or off. execute enables local delivery through
 * setCharacteristicNotification, then writes the client configuration descriptor so that the
 * device starts or stops sending. onComplete counts down the latch given to the constructor,
 * letting a thread that waits on it continue once the command finishes.
 */
package com.fendador.scribesdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.fendador.scribesdk.Constants;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class SetCharNotificationCommand extends ScribeCommand {
    private final boolean mEnable;
    private final CountDownLatch mLatch;
    private final UUID mCharUuid;
    private final UUID mServiceUuid;

    public SetCharNotificationCommand(CountDownLatch latch, boolean enable, UUID serviceUuid, UUID charUuid) {
        mLatch = latch;
        mEnable = enable;
        mServiceUuid = serviceUuid;
        mCharUuid = charUuid;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        BluetoothGattService scribeService = findService(bluetoothGatt, getServiceUuid());
        BluetoothGattCharacteristic characteristic = findCharacteristic(getCharUuid(), scribeService);

        // This only controls whether Android delivers notifications locally. The descriptor write
        // below is what tells the device.
        bluetoothGatt.setCharacteristicNotification(characteristic, mEnable);

        // Assumes the characteristic carries this descriptor. A null result would throw on
        // setValue.
        BluetoothGattDescriptor notificationDescriptor = characteristic.getDescriptor(getDescriptorUuid());
        notificationDescriptor.setValue(mEnable
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        return bluetoothGatt.writeDescriptor(notificationDescriptor);
    }

    @Override
    public UUID getCharUuid() {
        return mCharUuid;
    }

    @Override
    public UUID getServiceUuid() {
        return mServiceUuid;
    }

    @Override
    public void onComplete() {
        // Each call counts the latch down once, so a latch created with count 1 is released by the
        // first completion.
        mLatch.countDown();
    }

    public UUID getDescriptorUuid() {
        return Constants.CLIENT_CONFIG_DESCRIPTOR_UUID;
    }
}
