/*
 * Parses the device's reply to a diagnostics request. Bytes 1 and 2 are the version, byte 3 is the
 * diagnostic progress code, and byte 4 is the result byte handed to the inherited setStatusByte.
 * getDiagnosticStatus turns the progress code into an enum, and toString prints the raw values
 * next to the inherited bit0 to bit7 flags.
 */
package com.fendador.scribesdk.command;

public class PerformDiagnosticsResponse extends DiagnosticResult {

    private final int versionMajor;
    private final int versionMinor;
    private final int diagnosticStatus;

    protected PerformDiagnosticsResponse(byte[] data) {
        super(ScribeCommandType.PERFORM_DIAGNOSTICS);
        // Each byte is sign-extended into an int, so the array must hold at least five bytes; byte
        // 0, the command code, is skipped.
        versionMajor = data[1];
        versionMinor = data[2];
        diagnosticStatus = data[3];
        setStatusByte(data[4]);
    }

    public DiagnosticStatus getDiagnosticStatus() {
        return DiagnosticStatus.fromCode(diagnosticStatus);
    }

    @Override
    public String toString() {
        String builder = "Run Diagnostics Response: " +
                "\n" +
                "VersionMajor=" + versionMajor +
                "\n" +
                "VersionMinor=" + versionMinor +
                "\n" +
                "DiagnosticStatus=" + diagnosticStatus +
                "\n" +
                "DiagnosticResult=" + (int) getStatusByte() +
                "\n" +
                "Passed Gyro=" + bit0 +
                "\n" +
                "Passed Accelerometer=" + bit1 +
                "\n" +
                "Passed Magnometer=" + bit2 +
                "\n" +
                "Passed Reserved1=" + bit3 +
                "\n" +
                "Passed Flash=" + bit4 +
                "\n" +
                "Passed EEPROM=" + bit5 +
                "\n" +
                "Passed DMPCalibrated=" + bit6 +
                "\n" +
                "Passed Reserved3=" + bit7;
        return builder;
    }

    public enum DiagnosticStatus {

        NOT_NOW(0x00),
        EXECUTING(0x01),
        COMPLETE(0x02);

        private final int mCode;

        DiagnosticStatus(int code) {
            mCode = code;
        }

        /**
         * Linear search over the constants: a code of 0x02 returns COMPLETE, and any code without
         * a constant returns null, so callers must check for null.
         */
        public static DiagnosticStatus fromCode(int code) {
            DiagnosticStatus[] diagnosticStatuses = values();
            for (DiagnosticStatus status : diagnosticStatuses) {
                if (code == status.getCode()) {
                    return status;
                }
            }
            return null;
        }

        public int getCode() {
            return mCode;
        }
    }

}
