/*
 * Sends the phone's current time to the device as whole seconds counted from the device epoch that
 * getEpochSeconds returns.
 */
package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetTimeCommand extends ScribeDataCommand {
    private static final Logger log = LoggerFactory.getLogger(SetTimeCommand.class);

    public SetTimeCommand() {
        super(ScribeCommandType.SET_TIME);
    }

    @Override
    public byte[] getPayload() {
        long currentTimeMillis = System.currentTimeMillis();
        // Unix seconds minus the epoch offset, narrowed to an int.
        int seconds = (int) ((currentTimeMillis / 1000) - getEpochSeconds());
        log.info("Set scribe time to current system time: {} (converted: {})", currentTimeMillis, seconds);
        // 20-byte frame in which everything after the code and the four time bytes stays zero.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[20]);

        buffer.put((byte) getCommandCode());
        // Written high byte first, so 0x01020304 is sent as 01 02 03 04.
        buffer.put((byte) ((seconds >> 24) & 0xFF));
        buffer.put((byte) ((seconds >> 16) & 0xFF));
        buffer.put((byte) ((seconds >> 8) & 0xFF));
        buffer.put((byte) (seconds & 0xFF));

        return buffer.array();
    }
}
