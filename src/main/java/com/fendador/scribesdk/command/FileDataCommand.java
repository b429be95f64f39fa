package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;

/**
 * The Class FileDataCommand.
 */
@SuppressWarnings("UnusedDeclaration")
public class FileDataCommand extends ScribeDataCommand {

    /**
     * The mInex.
     */
    private final int mInex;

    /**
     * The m file point reg.
     */
    private final int mFilePointReg;

    /**
     * The m num packets.
     */
    private final int mNumPackets;

    /**
     * The m block size.
     */
    private final int mBlockSize;

    /**
     * Instantiates a new file data command.
     *
     * @param index the index
     * @param filePointReg the file point reg
     * @param numPackets the num packets
     * @param blockSize the block size
     */
    public FileDataCommand(int index, int filePointReg, int numPackets,
            int blockSize) {
        // Values are not range-checked; getPayload keeps only the low 8 bits of index, block size
        // and packet count.
        super(ScribeCommandType.FILE_DATA);
        mInex = index;
        mFilePointReg = filePointReg;
        mNumPackets = numPackets;
        mBlockSize = blockSize;
    }

    /* (non-Javadoc)
     * @see com.fendador.scribesdk.command.ScribeDataCommand#getPayload()
     */
    @Override
    public byte[] getPayload() {
        // Layout, 8 bytes: code, index, block size, file pointer as 4 bytes, packet count. The
        // order differs from the constructor's parameter order.
        ByteBuffer bb = ByteBuffer.wrap(new byte[8]);
        bb.put((byte) getCommandCode());
        bb.put((byte) mInex);
        bb.put((byte) mBlockSize);
        // ByteBuffer defaults to big-endian, so 0x00000400 goes out as 00 00 04 00.
        bb.putInt(mFilePointReg);
        bb.put((byte) mNumPackets);

        return bb.array();
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("FileDataCommand {" + "\n");
        buf.append("  mIndex: " + (0xFF & this.mInex) + ";" + "\n");
        buf.append("  mFilePointReg: " + (0xFFFFFFFF & this.mFilePointReg) + ";" + "\n");
        buf.append("  mNumPackets: " + (0xFF & this.mNumPackets) + ";" + "\n");
        buf.append("  mBlockSize: " + (0xFF & this.mBlockSize) + "\n");
        buf.append("}");
        return buf.toString();
    }
}
