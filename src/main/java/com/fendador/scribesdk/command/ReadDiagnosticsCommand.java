/*
 * Builds a two-byte request for a block of diagnostic data at a given offset: the command code,
 * then the offset cut to its low byte, so 300 is sent as 44.
 */
package com.fendador.scribesdk.command;

public class ReadDiagnosticsCommand extends ScribeDataCommand {

    private final int offset;

    public ReadDiagnosticsCommand(int offset) {
        super(ScribeCommandType.READ_DIAGNOSTICS);
        this.offset = offset;
    }

    @Override
    public byte[] getPayload() {
        return new byte[] { (byte) getCommandCode(), (byte) offset };
    }

    @Override
    public String toString() {
        String builder = "ReadDiagnosticsCommand {" +
                "\n" +
                "  mOffset: " + (offset & 0xFF) +
                "\n" +
                "}";
        return builder;
    }

}
