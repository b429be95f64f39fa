/*
 * A shared, stateless one-byte request carrying only the read-time command code; the private
 * constructor keeps getInstance the only source.
 */
package com.fendador.scribesdk.command;

public class ReadTimeCommand extends ScribeDataCommand {

    private static final ReadTimeCommand INSTANCE = new ReadTimeCommand();

    private ReadTimeCommand() {
        super(ScribeCommandType.READ_TIME);
    }

    public static ReadTimeCommand getInstance() {
        return INSTANCE;
    }

    @Override
    public byte[] getPayload() {
        return new byte[] { (byte) getCommandCode() };
    }

}
