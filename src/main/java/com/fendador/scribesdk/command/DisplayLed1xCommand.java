package com.fendador.scribesdk.command;

/**
 * The Class DisplayLed1xCommand.
 */
@SuppressWarnings("UnusedDeclaration")
public class DisplayLed1xCommand extends ScribeDataCommand {

    /**
     * The m color.
     */
    private final int mColor;

    /**
     * The m mode.
     */
    private final int mMode;

    /**
     * The m duration.
     */
    private final long mDuration;

    /**
     * Instantiates a new display led1x command.
     *
     * @param color the color
     * @param mode the mode
     * @param duration the duration
     */
    public DisplayLed1xCommand(int color, int mode, long duration) {
        // Values are not range-checked; getPayload sends only the low 8 bits of each.
        super(ScribeCommandType.DISPLAY_LED);

        mColor = color;
        mMode = mode;
        mDuration = duration;
    }

    /**
     * Creates the off.
     *
     * @return the display led1x command
     */
    public static DisplayLed1xCommand createOff() {
        // Color, mode and duration all zero.
        return new DisplayLed1xCommand(0, 0, 0L);
    }

    /**
     * Creates the timed color.
     *
     * @param color the color
     * @return the display led1x command
     */
    public static DisplayLed1xCommand createTimedColor(int color) {
        return new DisplayLed1xCommand(color, 1, 15000L);
    }

    /* (non-Javadoc)
     * @see com.fendador.scribesdk.command.ScribeDataCommand#getPayload()
     */
    @Override
    public byte[] getPayload() {
        // Fixed 20-byte payload; only bytes 0 to 3 are filled and the rest stay zero.
        byte[] payload = new byte[20];
        payload[0] = (byte) getCommandCode();
        payload[1] = (byte) (mColor & 0xFF);
        payload[2] = (byte) (mMode & 0xFF);
        // Duration is a long but gets one byte, so values above 255 wrap: 300 is sent as 44.
        payload[3] = (byte) (mDuration & 0xFF);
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
        buf.append("DisplayLed1xCommand {" + "\n");
        buf.append("  mColor: " + (0xFF & this.mColor) + ";" + "\n");
        buf.append("  mMode: " + (0xFF & this.mMode) + ";" + "\n");
        buf.append("  mDuration: " + (0xFF & this.mDuration) + "\n");
        buf.append("}");
        return buf.toString();
    }
}
