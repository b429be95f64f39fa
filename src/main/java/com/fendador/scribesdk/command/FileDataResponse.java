package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The Class FileDataResponse.
 */
@SuppressWarnings("UnusedDeclaration")
public class FileDataResponse extends ScribeResponse {

    /**
     * The m file point reg.
     */
    private int mFilePointReg;
    
    /**
     * The file block.
     */
    private byte[] fileBlock;

    /**
     * Instantiates a new file data response.
     *
     * @param data the data
     */
    protected FileDataResponse(byte[] data) {
        // Data is the command code, a 3-byte big-endian file pointer, then the block; it needs at
        // least 4 bytes.
        super(ScribeCommandType.FILE_DATA);
        setData(data);
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.get();  //Scribe Command type

        // Each mask after the shift drops the sign extension of the signed byte. Example: bytes 01
        // 02 03 give 0x010203 = 66051.
        this.mFilePointReg = bb.get()<<16 & 0xFF0000;
        this.mFilePointReg = mFilePointReg | bb.get()<<8 &0xFF00;
        this.mFilePointReg = mFilePointReg | bb.get() &0xFF;

        // All remaining bytes form the block, which may be empty.
        this.fileBlock = new byte[bb.remaining()];
        bb.get(this.fileBlock);

    }

    /**
     * Block length.
     *
     * @param filePointReg the file point reg
     * @param blockSize the block size
     * @return the int
     */
    public int blockLength(int filePointReg, int blockSize) {
        // Bytes left up to filePointReg, capped at blockSize. With a response pointer of 1000 and
        // block size 64, an argument of 1100 gives 64 and 1030 gives 30.
        int available = (filePointReg - this.mFilePointReg);
        int length = available < blockSize ? available : blockSize;
        return length;
    }

    /**
     * Read block.
     *
     * @param filePointReg the file point reg
     * @param blockSize the block size
     * @return the byte[]
     */
    public byte[] readBlock(int filePointReg, int blockSize) {
        int available = (filePointReg - this.mFilePointReg);
        int length = available < blockSize ? available : blockSize;
        // Arrays.copyOf pads with zeros when length exceeds the block, and throws
        // NegativeArraySizeException when filePointReg is below this response's pointer.
        return Arrays.copyOf(this.fileBlock, length);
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
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        return "FileDataResponse{" +
                "mFilePointReg=" + mFilePointReg +
                ", fileBlock=" + Arrays.toString(fileBlock) +
                "} " + super.toString();
    }


}
