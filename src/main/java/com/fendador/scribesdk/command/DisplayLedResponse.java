package com.fendador.scribesdk.command;

import com.fendador.scribesdk.model.protocol.Protocol;

import java.nio.ByteBuffer;

/**
 * The Class DisplayLedResponse.
 */
@SuppressWarnings("UnusedDeclaration")
public class DisplayLedResponse extends ScribeResponse {

    /**
     * The m protocol.
     */
    private Protocol mProtocol;

    /**
     * The m pattern.
     */
    private int mPattern;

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
     * Instantiates a new display led response.
     *
     * @param protocol the protocol
     * @param data the data
     */
    protected DisplayLedResponse(Protocol protocol, byte[] data) {
        // protocol must be non-null; it is read here and again in toString.
        super(ScribeCommandType.DISPLAY_LED);
        mProtocol = protocol;
        setData(data);

        // Fields are parsed only for protocol 2.0 and later; otherwise they stay 0 and toString
        // falls back to the base output. Parsing needs at least 6 bytes of data.
        if (mProtocol.isAtLeast2_0()) {
            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.get(); //Scribe Command type
            this.mPattern = bb.get() & 0xFF;
            this.mCycles = bb.get() & 0xFF;
            this.mRed = bb.get() & 0xFF;
            this.mGreen = bb.get() & 0xFF;
            this.mBlue = bb.get() & 0xFF;
        }
    }

    /* (non-Javadoc)
     * @see com.fendador.scribesdk.command.ScribeResponse#toString()
     */
    @Override
    public String toString() {
        if (mProtocol.isAtLeast2_0()) {
            return "DisplayLedResponse{" +
                    "mPattern=" + mPattern +
                    ", mCycles=" + mCycles +
                    ", mRed=" + mRed +
                    ", mGreen=" + mGreen +
                    ", mBlue=" + mBlue +
                    "}";
        } else {
            return super.toString();
        }

    }
}
