package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;

/**
 * The Class EraseFilesResponse.
 */
@SuppressWarnings("UnusedDeclaration")
public class EraseFilesResponse extends ScribeResponse {

    /**
     * The m version major.
     */
    private final int mVersionMajor;

    /**
     * The m version minor.
     */
    private final int mVersionMinor;

    /**
     * The m result.
     */
    private final byte mResult;

    /**
     * The m region start.
     */
    private final int mRegionStart;

    /**
     * The m region length.
     */
    private final int mRegionLength;

    /**
     * The m flags high.
     */
    private final byte mFlagsHigh;

    /**
     * The m flags low.
     */
    private final byte mFlagsLow;

    /**
     * Instantiates a new erase files response.
     *
     * @param data the data
     */
    protected EraseFilesResponse(byte[] data) {
        // Layout, 14 bytes, big-endian: code, version major, version minor, result, region start
        // (4), region length (4), flags high, flags low. Shorter data throws
        // BufferUnderflowException.
        super(ScribeCommandType.ERASE_FILES);
        setData(data);

        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.get(); // Scribe Command type
        // Single bytes are stored signed, so 0x80 and above read negative.
        this.mVersionMajor = bb.get();
        this.mVersionMinor = bb.get();
        this.mResult = bb.get();
        this.mRegionStart = bb.getInt();
        this.mRegionLength = bb.getInt();
        this.mFlagsHigh = bb.get();
        this.mFlagsLow = bb.get();
    }

    /**
     * Gets the result.
     *
     * @return the result
     */
    public byte getResult() {
        return mResult;
    }
}
