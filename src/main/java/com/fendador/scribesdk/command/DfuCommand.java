package com.fendador.scribesdk.command;

/**
 * The Class DfuCommand.
 */
public class DfuCommand extends ScribeDataCommand {

    /**
     * The Constant INSTANCE.
     */
    private static final DfuCommand INSTANCE = new DfuCommand();

    /**
     * Instantiates a new dfu command.
     */
    public DfuCommand() {
        // The constructor is public, so callers can create instances besides the shared one from
        // getInstance.
        super(ScribeCommandType.DFU);
    }

    /**
     * Gets the single instance of DfuCommand.
     *
     * @return single instance of DfuCommand
     */
    public static DfuCommand getInstance() {
        return INSTANCE;
    }

    /* (non-Javadoc)
     * @see com.fendador.scribesdk.command.ScribeCommand#usesWriteResponse()
     */
    @Override
    public boolean usesWriteResponse() {
        // This command reports that it does not use a write response.
        return false;
    }

    /* (non-Javadoc)
     * @see com.fendador.scribesdk.command.ScribeDataCommand#getPayload()
     */
    @Override
    public byte[] getPayload() {
        byte[] payload = new byte[1];
        // One-byte payload: the DFU code only, no parameters.
        payload[0] = (byte) ScribeCommandType.DFU.getCode();
        return payload;
    }
}
