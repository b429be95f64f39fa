/*
 * Parses a diagnostics data reply: bytes 1 and 2 become sign-extended version numbers, and bytes 3
 * through 18 are copied into a sixteen-byte array, which copyOfRange zero-pads when the reply is
 * shorter than nineteen bytes.
 */
package com.fendador.scribesdk.command;

import java.util.Arrays;

public class ReadDiagnosticsResponse extends ScribeResponse {

    private final int versionMajor;
    private final int versionMinor;
    private byte[] data2;

    protected ReadDiagnosticsResponse(byte[] data) {
        super(ScribeCommandType.READ_DIAGNOSTICS);
        setData(data);
        versionMajor = data[1];
        versionMinor = data[2];
        data2 = Arrays.copyOfRange(data, 3, 19);
    }

    public byte[] getData2() {
        return data2;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public int getVersionMajor() {
        return versionMajor;
    }
}
