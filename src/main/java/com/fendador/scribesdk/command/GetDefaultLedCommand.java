package com.fendador.scribesdk.command;

/**
 * The Class GetDefaultLedCommand.
 */
public class GetDefaultLedCommand extends ScribeDataCommand {

    /**
     * The Constant INSTANCE.
     */
    private static final GetDefaultLedCommand INSTANCE = new GetDefaultLedCommand();

    /**
     * Instantiates a new gets the default led command.
     */
    private GetDefaultLedCommand() {
        // Private constructor; getInstance returns the one shared instance.
        super(ScribeCommandType.GET_LED);
    }

    /**
     * Gets the single instance of GetDefaultLedCommand.
     *
     * @return single instance of GetDefaultLedCommand
     */
    public static GetDefaultLedCommand getInstance() {
        return INSTANCE;
    }

    /* (non-Javadoc)
     * @see com.fendador.scribesdk.command.ScribeDataCommand#getPayload()
     */
    @Override
    public byte[] getPayload() {
        // One-byte payload: the command code, no parameters.
        byte[] payload = new byte[1];
        payload[0] = (byte) getCommandCode();
        return payload;
    }

}
