package com.fendador.scribesdk.command;

import com.fendador.scribesdk.ByteUtils;

/**
 * The Class DiagnosticResult.
 */
public class DiagnosticResult extends ScribeResponse {

    /**
     * The status byte.
     */
    private byte statusByte;

    /**
     * The bit0.
     */
    protected boolean bit0;

    /**
     * The bit1.
     */
    protected boolean bit1;

    /**
     * The bit2.
     */
    protected boolean bit2;

    /**
     * The bit3.
     */
    protected boolean bit3;

    /**
     * The bit4.
     */
    protected boolean bit4;

    /**
     * The bit5.
     */
    protected boolean bit5;

    /**
     * The bit6.
     */
    protected boolean bit6;

    /**
     * The bit7.
     */
    protected boolean bit7;


    /**
     * Instantiates a new diagnostic result.
     *
     * @param type the type
     */
    protected DiagnosticResult(ScribeCommandType type) {
        // All bit flags stay false until setStatusByte is called.
        super(type);
    }

    /**
     * Gets the status byte.
     *
     * @return the status byte
     */
    public byte getStatusByte() {
        return statusByte;
    }

    /**
     * Checks if is bit6.
     *
     * @return true, if is bit6
     */
    public boolean isDmpCalibrated() {
        return bit6;
    }

    /**
     * Sets the status byte.
     *
     * @param statusByte the new status byte
     */
    public void setStatusByte(byte statusByte) {
        // Stores the raw byte and refreshes all eight flags from it, so the flags always match the
        // last byte set. bitN is ByteUtils.isBitSet at index N, for N from 0 to 7.
        this.statusByte = statusByte;

        this.bit0 = ByteUtils.isBitSet(statusByte, 0);
        this.bit1 = ByteUtils.isBitSet(this.statusByte, 1);
        this.bit2 = ByteUtils.isBitSet(this.statusByte, 2);
        this.bit3 = ByteUtils.isBitSet(this.statusByte, 3);
        this.bit4 = ByteUtils.isBitSet(this.statusByte, 4);
        this.bit5 = ByteUtils.isBitSet(this.statusByte, 5);
        this.bit6 = ByteUtils.isBitSet(this.statusByte, 6);
        this.bit7 = ByteUtils.isBitSet(this.statusByte, 7);

    }
}
