package com.fendador.scribesdk.command;

/**
 * The Class FileListCommand.
 */
@SuppressWarnings("UnusedDeclaration")
public class FileListCommand extends ScribeDataCommand {

    /**
     * The m directory mask.
     */
    private final int mDirectoryMask;

    /**
     * Instantiates a new file list command.
     *
     * @param directoryMask the directory mask
     */
    public FileListCommand(int directoryMask) {
        // The mask is not range-checked.
        super(ScribeCommandType.FILE_LIST);
        mDirectoryMask = directoryMask;
    }

    /* (non-Javadoc)
     * @see com.fendador.scribesdk.command.ScribeDataCommand#getPayload()
     */
    @Override
    public byte[] getPayload() {
        // Two bytes: the code, then the low 8 bits of the directory mask.
        byte[] payload = new byte[2];
        payload[0] = (byte) getCommandCode();
        payload[1] = (byte) mDirectoryMask;
        return payload;
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("FileListCommand {" + "\n");
        buf.append("  mDirectoryMask: " + (0xFF & this.mDirectoryMask) + "\n");
        buf.append("}");
        return buf.toString();
    }
}
