package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;

/**
 * The Class DisplayLed2xCommand.
 */
public class DisplayLed2xCommand extends ScribeDataCommand {
    
    /**
     * The m pattern.
     */
    private final int mPattern;

    /**
     * The m cycles.
     */
    private int mCycles;

    /**
     * The m red.
     */
    private int mRed;

    /**
     * The m green.
     */
    private int mGreen;

    /**
     * The m blue.
     */
    private int mBlue;

    /**
     * Instantiates a new display led2x command.
     */
    public DisplayLed2xCommand() {
        // Pattern, cycles and colors all default to 0.
        super(ScribeCommandType.DISPLAY_LED);
        mPattern = 0;
    }

    /* (non-Javadoc)
     * @see com.fendador.scribesdk.command.ScribeDataCommand#getPayload()
     */
    @Override
    public byte[] getPayload() {
        // Fixed 20-byte payload: code, pattern, cycles, red, green and blue in bytes 0 to 5; bytes
        // 6 to 19 stay zero.
        ByteBuffer bb = ByteBuffer.wrap(new byte[20]);
        bb.put((byte) getCommandCode());
        // Each cast keeps the low 8 bits, so 256 is sent as 0.
        bb.put((byte) mPattern);
        bb.put((byte) mCycles);
        bb.put((byte) mRed);
        bb.put((byte) mGreen);
        bb.put((byte) mBlue);
        return bb.array();
    }

    /**
     * Gets the blue.
     *
     * @return the blue
     */
    public int getBlue() {
        return mBlue;
    }

    /**
     * Gets the cycles.
     *
     * @return the cycles
     */
    public int getCycles() {
        return mCycles;
    }

    /**
     * Gets the green.
     *
     * @return the green
     */
    public int getGreen() {
        return mGreen;
    }

    /**
     * Gets the pattern.
     *
     * @return the pattern
     */
    public int getPattern() {
        return mPattern;
    }

    /**
     * Gets the red.
     *
     * @return the red
     */
    public int getRed() {
        return mRed;
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("DisplayLed2xCommand {" + "\n");
        // Masking shows each value as sent, 0 to 255.
        buf.append("  mPattern: " + (0xFF & this.mPattern) + ";" + "\n");
        buf.append("  mCycles: " + (0xFF & this.mCycles) + ";" + "\n");
        buf.append("  mRed: " + (0xFF & this.mRed) + ";" + "\n");
        buf.append("  mGreen: " + (0xFF & this.mGreen) + ";" + "\n");
        buf.append("  mBlue: " + (0xFF & this.mBlue) + "\n");
        buf.append("}");
        return buf.toString();
    }

    /**
     * Instantiates a new display led2x command.
     *
     * @param pattern the pattern
     * @param cycles the cycles
     * @param red the red
     * @param green the green
     * @param blue the blue
     */
    public DisplayLed2xCommand(int pattern, int cycles, int red, int green,
        int blue) {
        // Values are not range-checked here; getPayload truncates each to one byte.
        super(ScribeCommandType.DISPLAY_LED);

        mPattern = pattern;
        mCycles = cycles;
        mRed = red;
        mGreen = green;
        mBlue = blue;
    }
}
