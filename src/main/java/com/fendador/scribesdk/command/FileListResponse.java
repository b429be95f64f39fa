package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class FileListResponse.
 */
@SuppressWarnings("UnusedDeclaration")
public class FileListResponse extends ScribeResponse {

    /**
     * The Constant LOGGER.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FileListResponse.class);

    /**
     * The m file count.
     */
    private final int mFileCount;

    /**
     * The m file list index.
     */
    private final int mFileListIndex;

    /**
     * The m current file size.
     */
    private final int mCurrentFileSize;

    /**
     * The m current file date.
     */
    private final long mCurrentFileDate;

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
     * Instantiates a new file list response.
     *
     * @param data the data
     */
    protected FileListResponse(byte[] data) {
        // Layout, 17 bytes: code, file count, list index, file size (4, big-endian), date (4), CRC
        // high, CRC low, CRC valid flag, status, voltage (2). Shorter data throws
        // BufferUnderflowException.
        super(ScribeCommandType.FILE_LIST);
        setData(data);

        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.get(); //Scribe Command type
        // Count and index are signed bytes, so values above 127 read negative.
        this.mFileCount = bb.get();

        this.mFileListIndex = bb.get();
        this.mCurrentFileSize = bb.getInt();
        // The date is assembled big-endian by hand, each mask removing the byte's sign extension;
        // bytes 00 00 01 00 give 256.
        int fileDate = (bb.get()<<24 & 0xFF000000);
        fileDate |= bb.get()<<16 & 0xFF0000;
        fileDate |= bb.get()<<8  & 0xFF00;
        fileDate |= bb.get()     & 0xFF;

        // The device date is shifted by ScribeCommunicationObject.getEpochSeconds(), then scaled
        // by 1000 into the milliseconds that toString passes to Date.setTime. Example: a device
        // date of 60 becomes (60 + epoch seconds) * 1000.
        LOGGER.debug("Found scribe epoch file date in the file list of " + fileDate);

        //Convert date to unix epocs.
        this.mCurrentFileDate = (fileDate + ScribeCommunicationObject.getEpochSeconds()) * 1000L;

        LOGGER.debug("Converting to unix epoch of  " + this.mCurrentFileDate);
        this.mFileDataCRCHigh = bb.get();
        this.mFileDataCRCLow = bb.get();
        this.mCrcValid = bb.get();
        this.mFileStatus = bb.get();
        this.mVoltage = bb.getShort();

    }

    /**
     * Gets the current file date.
     *
     * @return the current file date
     */
    public long getCurrentFileDate() {
        return mCurrentFileDate;
    }

    /**
     * Gets the current file size.
     *
     * @return the current file size
     */
    public int getCurrentFileSize() {
        return mCurrentFileSize;
    }

    /**
     * Gets the file count.
     *
     * @return the file count
     */
    public int getFileCount() {
        return mFileCount;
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
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        // mCurrentFileDate is already in milliseconds, as Date.setTime expects.
        Date date = new Date();
        date.setTime(mCurrentFileDate);

        return "FileListResponse{" +
                "mFileCount=" + mFileCount +
                ", mFileListIndex=" + mFileListIndex +
                ", mCurrentFileSize=" + mCurrentFileSize +
                ", mCurrentFileDate=" + mCurrentFileDate +
                ", mCurrentFileDate=" + date.toString() +
                ", mFileDataCRCHigh=" + mFileDataCRCHigh +
                ", mFileDataCRCLow=" + mFileDataCRCLow +
                ", mCrcValid=" + mCrcValid +
                ", mFileStatus=" + mFileStatus +
                ", mVoltage=" + mVoltage +
                "} " + super.toString();
    }
}
