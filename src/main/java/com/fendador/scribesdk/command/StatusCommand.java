/*
 * Single shared STATUS request whose payload is just the code byte. getPayload builds a new array
 * on each call.
 */
package com.fendador.scribesdk.command;

public class StatusCommand extends ScribeDataCommand {
    private static final StatusCommand instance = new StatusCommand();

    public static StatusCommand getInstance() {
        return instance;
    }

    private StatusCommand() {
        super(ScribeCommandType.STATUS);
    }

    @Override
    public byte[] getPayload() {
        return new byte[] { (byte) getCommandCode() } ;
    }

}
