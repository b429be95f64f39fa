package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;

/**
 * The Class DefaultLedResponse.
 */
@SuppressWarnings("UnusedDeclaration")
public class DefaultLedResponse extends ScribeResponse {

    /**
     * The m red.
     */
    private final int mRed;

    /**
     * The m green.
     */
    private final int mGreen;

    /**
     * The m blue.
     */
    private final int mBlue;

    /**
     * Instantiates a new default led response.
     *
     * @param type the type
     * @param data the data
     */
    protected DefaultLedResponse(ScribeCommandType type, byte[] data) {
        // Command type comes from the caller. Data needs at least 4 bytes, else the reads throw
        // BufferUnderflowException.
        super(type);
        setData(data);
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.get(); //Scribe Command type
        // Masking gives each channel 0 to 255 instead of a negative value for bytes above 0x7F.
        this.mRed = bb.get() & 0xFF;
        this.mGreen = bb.get() & 0xFF;
        this.mBlue = bb.get() & 0xFF;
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
     * Gets the green.
     *
     * @return the green
     */
    public int getGreen() {
        return mGreen;
    }

    /**
     * Gets the red.
     *
     * @return the red
     */
    public int getRed() {
        return mRed;
    }

    /* (non-Javadoc)
     * @see com.fendador.scribesdk.command.ScribeResponse#toString()
     */
    @Override
    public String toString() {
        return "DefaultLedResponse{" +
                "cmdType=" + getCommandType() +
                ", mRed=" + mRed +
                ", mGreen=" + mGreen +
                ", mBlue=" + mBlue +
                '}';
    }

}
