/*
 * Single shared STOP_TRANSFER request with a one-byte payload. getPayload returns a new array each
 * time.
 */
package com.fendador.scribesdk.command;

public class StopFileTransferCommand extends ScribeDataCommand {
    private static final StopFileTransferCommand instance = new StopFileTransferCommand();

    public static StopFileTransferCommand getInstance() {
        return instance;
    }

    private StopFileTransferCommand() {
        super(ScribeCommandType.STOP_TRANSFER);
    }

    @Override
    public byte[] getPayload() {
        return new byte[] { (byte) getCommandCode() };
    }
}
