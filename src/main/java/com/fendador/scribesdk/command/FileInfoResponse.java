package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;

/**
 * The Class FileInfoResponse.
 */
@SuppressWarnings("UnusedDeclaration")
public class FileInfoResponse extends ScribeResponse {

    /**
     * The m version major.
     */
    private final int mVersionMajor;
    
    /**
     * The m version minor.
     */
    private final int mVersionMinor;
    
    /**
     * The m file list index.
     */
    private final int mFileListIndex;
    
    /**
     * The m file size.
     */
    private final int mFileSize;
    
    /**
     * The m file point reg.
     */
    private final int mFilePointReg;
    
    /**
     * The m file data crc high.
     */
    private final byte mFileDataCRCHigh;
    
    /**
     * The m file data crc low.
     */
    private final byte mFileDataCRCLow;
    
    /**
     * The m crc valid.
     */
    private final int mCrcValid;
    
    /**
     * The m file status.
     */
    private final int mFileStatus;
    
    /**
     * The m voltage.
     */
    private final short mVoltage;

    /**
     * Instantiates a new file info response.
     *
     * @param data the data
     */
    protected FileInfoResponse(byte[] data) {
        // Layout, 18 bytes, big-endian: code, version major, version minor, list index, file size
        // (4), file pointer (4), CRC high, CRC low, CRC valid flag, status, voltage (2). Shorter
        // data throws BufferUnderflowException.
        super(ScribeCommandType.FILE_INFO);
        setData(data);

        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.get(); //Scribe Command type
        // Single bytes are stored signed, so 0x80 and above read negative.
        this.mVersionMajor = bb.get();
        this.mVersionMinor = bb.get();

        this.mFileListIndex = bb.get();
        this.mFileSize = bb.getInt();
        this.mFilePointReg = bb.getInt();
        this.mFileDataCRCHigh = bb.get();
        this.mFileDataCRCLow = bb.get();
        this.mCrcValid = bb.get();
        this.mFileStatus = bb.get();
        // Read as a signed short, so 0xFFFF reads as -1.
        this.mVoltage = bb.getShort();
    }

    /**
     * Gets the file list index.
     *
     * @return the file list index
     */
    public int getFileListIndex() {
        return mFileListIndex;
    }
    
    /**
     * Gets the file point reg.
     *
     * @return the file point reg
     */
    public int getFilePointReg() {
        return mFilePointReg;
    }
    
    /**
     * Gets the file size.
     *
     * @return the file size
     */
    public int getFileSize() {
        return mFileSize;
    }
    
    /**
     * Gets the voltage.
     *
     * @return the voltage
     */
    public short getVoltage() {
        return mVoltage;
    }

    /**
     * Checks if is crc valid.
     *
     * @return true, if is crc valid
     */
    public boolean isCrcValid() {
        // Only a flag byte of exactly 1 counts as valid; 0 or any other value gives false.
        return mCrcValid == 1;
    }

    @Override
    public String toString() {
        return "FileInfoResponse{" +
                "mVersionMajor=" + mVersionMajor +
                ", mVersionMinor=" + mVersionMinor +
                ", mFileListIndex=" + mFileListIndex +
                ", mFileSize=" + mFileSize +
                ", mFilePointReg=" + mFilePointReg +
                ", mFileDataCRCHigh=" + mFileDataCRCHigh +
                ", mFileDataCRCLow=" + mFileDataCRCLow +
                ", mFileDataCRCValid=" + mCrcValid +
                ", mFileStatus=" + mFileStatus +
                ", mVoltage=" + mVoltage +
                "} " + super.toString();
    }

}
