/*
 * A one-byte reboot request carrying only the REBOOT code; it reports false from
 * usesWriteResponse, and a public constructor exists beside the shared instance.
 */
package com.fendador.scribesdk.command;

public class RebootCommand extends ScribeDataCommand {

    private static final RebootCommand INSTANCE = new RebootCommand();

    public RebootCommand() {
        super(ScribeCommandType.REBOOT);
    }

    public static RebootCommand getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean usesWriteResponse() {
        return false;
    }

    @Override
    public byte[] getPayload() {
        return new byte[] { (byte) ScribeCommandType.REBOOT.getCode() };
    }

}
