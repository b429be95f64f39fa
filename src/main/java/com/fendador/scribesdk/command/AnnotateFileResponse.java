package com.fendador.scribesdk.command;

/**
 * The Class AnnotateFileResponse.
 */
@SuppressWarnings("UnusedDeclaration")
public class AnnotateFileResponse extends ScribeResponse {

    /**
     * The m version major.
     */
    private final int mVersionMajor;

    /**
     * The m version minor.
     */
    private final int mVersionMinor;

    /**
     * The m result.
     */
    private final int mResult;

    /**
     * Instantiates a new annotate file response.
     *
     * @param data the data
     */
    protected AnnotateFileResponse(byte[] data) {
        // Expects data[0] to be the command code and at least 4 bytes; shorter data throws
        // ArrayIndexOutOfBoundsException.
        super(ScribeCommandType.ANNOTATE_FILE);
        setData(data);

        // These bytes are stored signed, so 0xFF reads as -1.
        this.mVersionMajor = data[1];
        this.mVersionMinor = data[2];
        this.mResult = data[3];

    }

    /**
     * Gets the result.
     *
     * @return the result
     */
    public int getResult() {
        return mResult;
    }

    /* (non-Javadoc)
     * @see com.fendador.scribesdk.command.ScribeResponse#toString()
     */
    @Override
    public String toString() {
        return "AnnotateFileResponse{" +
                "mVersionMajor=" + mVersionMajor +
                ", mVersionMinor=" + mVersionMinor +
                ", mResult=" + mResult +
                "} " + super.toString();
    }
}
