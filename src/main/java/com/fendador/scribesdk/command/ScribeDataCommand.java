/*
 * Base for commands whose whole effect is one write of a byte payload to the command
 * characteristic of the Scribe service. Subclasses supply only the payload, and the command type
 * fixed at construction gives its leading code byte.
 */
package com.fendador.scribesdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.fendador.scribesdk.Constants;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScribeDataCommand extends ScribeCommand {
    private static final Logger log = LoggerFactory.getLogger(ScribeDataCommand.class);

    private final ScribeCommandType mCommandType;

    public ScribeDataCommand(ScribeCommandType commandType) {
        mCommandType = commandType;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        // Both lookups throw when a UUID is absent, so a false return from this method only means
        // that Android did not start the write.
        BluetoothGattService scribeService = findService(bluetoothGatt, getServiceUuid());
        BluetoothGattCharacteristic characteristic = findCharacteristic(getCharUuid(), scribeService);

        characteristic.setValue(getPayload());
        // The write type follows usesWriteResponse: true, the default, asks the device to
        // acknowledge the write, and false sends it without one.
        characteristic.setWriteType(usesWriteResponse() ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    public abstract byte[] getPayload();

    @Override
    public UUID getCharUuid() {
        return Constants.COMMAND_CHARACTERISTIC_UUID;
    }

    @Override
    public UUID getServiceUuid() {
        return Constants.SCRIBE_SERVICE_UUID;
    }

    /**
     * The character from ScribeCommandType, for example 'S' for STATUS. Payloads cast it to one
     * byte and put it first.
     */
    public char getCommandCode() {
        return mCommandType.getCode();
    }
}
