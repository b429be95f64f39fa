package com.fendador.scribesdk.command;

import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.model.protocol.Protocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class EraseFilesCommand.
 */
@SuppressWarnings("UnusedDeclaration")
public class EraseFilesCommand extends ScribeDataCommand {

    /**
     * The Constant LOGGER.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EraseFilesCommand.class);

    /**
     * The Enum EraseType.
     */
    public static enum EraseType {
        /**
         * Each value is the erase type byte sent after the command code.
         */
        DEFAULT_ERASE((byte) 0x0),
        TARGETED_ERASE((byte) 0x1),
        CHIP_ERASE((byte) 0x2),
        MARKED_ERASE((byte) 0x3),
        EEPROM_ERASE((byte) 0x4);

        /**
         * The value.
         */
        private final byte value;

        /**
         * Instantiates a new erase type.
         *
         * @param value the value
         */
        private EraseType(final byte value) {
            this.value = value;
        }

        /**
         * Gets the value.
         *
         * @return the value
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * The m erase type.
     */
    private EraseType mEraseType;

    /**
     * The m erase bit mask.
     */
    private byte mEraseBitMask;

    /**
     * The m supports erase type.
     */
    private boolean mSupportsEraseType;

    /**
     * Instantiates a new erase files command.
     */
    private EraseFilesCommand() {
        // Private constructor; instances come only from create, which sets every field.
        super(ScribeCommandType.ERASE_FILES);
    }

    /**
     * Creates the command, downgrading the erase type to one the protocol supports.
     *
     * @param protocol the protocol
     * @param eraseType the erase type
     * @param eraseBitMask the erase bit mask
     * @return the erase files command
     */
    public static EraseFilesCommand create(Protocol protocol, EraseType eraseType, int eraseBitMask) {
        // A null eraseType throws NullPointerException here. Each requested type is kept only if
        // the protocol supports it, otherwise it is downgraded.
        switch (eraseType) {
        case TARGETED_ERASE:
            LOGGER.info(Constants.LoggingMarker.COMMAND, "Targeted erase was requested");
            // Targeted erase needs protocol 1.8.
            if (    !(protocol.supportsTargetedErase()) ) {
                    LOGGER.info(Constants.LoggingMarker.COMMAND, "Protocol does not support targeted erase. " + "" +
                        "Downgrading to default erase.");
                    eraseType = EraseType.DEFAULT_ERASE;
            }
            break;
        case CHIP_ERASE:
            LOGGER.info(Constants.LoggingMarker.COMMAND, "Chip erase was requested");
            // Chip erase needs isAtLeast1_8.
            if (    !(protocol.isAtLeast1_8()) ) {
                LOGGER.info(Constants.LoggingMarker.COMMAND, "Protocol does not support explicit chip erase. " + "" +
                    "Downgrading to default erase.");
                eraseType = EraseType.DEFAULT_ERASE;
            }
            break;
        case MARKED_ERASE:
            LOGGER.info(Constants.LoggingMarker.COMMAND, "EMarked erase was requested");
            // Marked erase falls back in two steps: to targeted if the protocol has targeted
            // erase, else to default. After a downgrade to targeted, eraseBitMask is sent as the
            // file mask.
            if ( !(protocol.supportsMarkedErase()) ) {
                if ((protocol.supportsTargetedErase()) ) {
                    LOGGER.info(Constants.LoggingMarker.COMMAND, "Protocol does not support marked erase. " +
                        "Downgrading to targeted erase.");
                    eraseType = EraseType.TARGETED_ERASE;
                } else {
                    LOGGER.info(Constants.LoggingMarker.COMMAND,
                            "Protocol does not support marked erase or targeted erase. " +
                                "Downgrading to default erase.");
                    eraseType = EraseType.DEFAULT_ERASE;
                }
            }
            break;
        case EEPROM_ERASE :
            LOGGER.info(Constants.LoggingMarker.COMMAND, "EEProm erase was requested");
            // EEPROM erase needs isAtLeast1_17.
            if ( !(protocol.isAtLeast1_17()) ) {
                LOGGER.info(Constants.LoggingMarker.COMMAND, "Protocol does not support EEProm erase." +
                        " Downgrading to default erase.");
                eraseType = EraseType.DEFAULT_ERASE;
            }
           break;
        case DEFAULT_ERASE:
           LOGGER.info(Constants.LoggingMarker.COMMAND, "Default erase was requested");
           break;
        // Reached only by enum constants not listed above.
        default:
            LOGGER.warn("Unexpected erase type requested: {}. Changing to default erase", eraseType);
            eraseType = EraseType.DEFAULT_ERASE;
        }

        EraseFilesCommand command = new EraseFilesCommand();
        command.mEraseType = eraseType;
        // This is tested separately from the downgrade checks above; when false, the erase type
        // byte is not sent at all.
        command.mSupportsEraseType = protocol.supportsEraseType();
        // Only the low 8 bits of the mask are kept.
        command.mEraseBitMask = (byte) eraseBitMask;
        return command;
    }

    // (non-Javadoc)
    /* @see com.fendador.scribesdk.command.ScribeDataCommand#getPayload() */
    @Override
    public byte[] getPayload() {
        int payloadLength;

        // This command exists in two versions. The first version doesn't accept any parameters. The subsequent versions
        // take an "EraseType" value followed by an optional 'Data' byte. The 'Data' byte is only valid in the case of
        // Targeted Erase type.
        if (mSupportsEraseType) {
            // Examples: with type support, default erase gives [code, 0x0] and targeted erase
            // gives [code, 0x1, mask]. Without support, a non-targeted erase is just [code].
            payloadLength = 2;
        } else {
            payloadLength = 1;
        }
        if (mEraseType == EraseType.TARGETED_ERASE) {
            payloadLength++;
        }

        byte[] payload = new byte[payloadLength];

        payload[0] = (byte) getCommandCode();
        if (mSupportsEraseType) {
            payload[1] = (byte) mEraseType.getValue();

            // For targeted erase (only), add one more byte of payload for the "Data" parameter. This is a bitmask of the
            // files that shall be deleted during this targeted erase.
            if (mEraseType == EraseType.TARGETED_ERASE) {
                payload[2] = mEraseBitMask;
            }
        }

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
        buf.append("EraseFilesCommand {" + "\n");
        buf.append("  mEraseType: " + this.mEraseType + ";" + "\n");
        buf.append("  mEraseBitMask: " + (0xFF & this.mEraseBitMask) + ";" + "\n");
        buf.append("  supportsEraseType: " + this.mSupportsEraseType + "\n");
        buf.append("}");
        return buf.toString();
    }
}
