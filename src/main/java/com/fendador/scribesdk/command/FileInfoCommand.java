package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;

/**
 * The Class FileInfoCommand.
 */
@SuppressWarnings("UnusedDeclaration")
public class FileInfoCommand extends ScribeDataCommand {

    /**
     * The m file index.
     */
    private final int mFileIndex;
    
    /**
     * The m file block size.
     */
    private final int mFileBlockSize;

    /** Extra byte appended to the payload. */
    private final int mExtra;

    /**
     * Instantiates a new file info command.
     *
     * @param fileIndex the file index
     * @param fileBlockSize the file block size
     * @param extra the extra byte
     */
    public FileInfoCommand(int fileIndex, int fileBlockSize, int extra) {
        // Values are not range-checked; each goes out as its low 8 bits.
        super(ScribeCommandType.FILE_INFO);
        mFileIndex = fileIndex;
        mFileBlockSize = fileBlockSize;
        mExtra = extra;
    }

    /* (non-Javadoc)
     * @see com.fendador.scribesdk.command.ScribeDataCommand#getPayload()
     */
    @Override
    public byte[] getPayload() {
        // Layout, 4 bytes: code, file index, block size, extra byte.
        ByteBuffer bb = ByteBuffer.wrap(new byte[4]);
        bb.put((byte) getCommandCode());
        bb.put((byte) mFileIndex);
        bb.put((byte) mFileBlockSize);
        bb.put((byte) mExtra);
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
        buf.append("FileInfoCommand {" + "\n");
        buf.append("  mFileIndex: " + (0xFF & this.mFileIndex) + ";" + "\n");
        buf.append("  mFileBlockSize: " + (0xFF & this.mFileBlockSize) + "\n");
        buf.append("}");
        return buf.toString();
    }
}
