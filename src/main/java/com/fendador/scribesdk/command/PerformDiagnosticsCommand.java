/*
 * Builds the two-byte request that starts or queries device diagnostics: the command code from the
 * base type, followed by the code of the chosen Mode.
 */
package com.fendador.scribesdk.command;

public class PerformDiagnosticsCommand extends ScribeDataCommand {

    private final Mode mMode;

    public PerformDiagnosticsCommand(Mode mode) {
        super(ScribeCommandType.PERFORM_DIAGNOSTICS);
        mMode = mode;
    }

    @Override
    public byte[] getPayload() {
        // Byte 1 is the mode code, so READ sends 0x00 and SET sends 0x01 after the command code.
        return new byte[] { (byte) getCommandCode(), (byte) mMode.getCode() };
    }

    @Override
    public String toString() {
        String builder = "PerformDiagnosticsCommand {" +
                "\n" +
                "  mMode: " + mMode +
                "\n" +
                "}";
        return builder;
    }

    public enum Mode {

        READ(0x00),
        SET(0x01);

        private final int mCode;

        Mode(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

}
