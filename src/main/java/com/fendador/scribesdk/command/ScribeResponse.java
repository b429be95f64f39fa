/*
 * Base of every parsed device reply. parse reads the first byte of an incoming packet and builds
 * the matching subclass, and each subclass stores the raw bytes through setData and decodes its
 * own fields. The command type passed to the constructor tells callers which request a reply
 * belongs to.
 */
package com.fendador.scribesdk.command;

import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.protocol.Protocol;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScribeResponse extends ScribeCommunicationObject {

    private static final Logger log = LoggerFactory.getLogger(ScribeDevice.class);

    private final ScribeCommandType mType;
    private byte[] mData;

    /**
     * The first byte must be one of the command codes in ScribeCommandType. 'J' and 'K' both build
     * DefaultLedResponse and differ only in the type passed. Codes with no case here, such as 'A'
     * for REBOOT or 'F' for DFU, fall to the default branch, which logs a warning and returns
     * null, so callers must handle null. An empty array throws ArrayIndexOutOfBoundsException on
     * data[0]. protocol and scribeDevice are passed only to the subclasses that take them.
     */
    public static ScribeResponse parse(Protocol protocol, byte[] data, ScribeDevice scribeDevice) {
        switch (data[0]) {
            case 'X':
                return new PerformDiagnosticsResponse(data);
            case 'Z':
                return new ReadDiagnosticsResponse(data);
            case 'S':
                return new StatusResponse(protocol, data, scribeDevice);
            case 'D':
                return new FileListResponse(data);
            case 'I':
                return new FileInfoResponse(data);
            case 'U':
                return new ReadConfigurationResponse(data, scribeDevice);
            case 'R':
                return new FileDataResponse(data);
            case 'C':
                return new UpdateCRCResponse(data);
            case 'V':
                return new WriteConfigurationResponse(data);
            case 'T':
                return new TimeResponse(data);
            case 'W':
                return new ReadTimeResponse(data);
            case 'L':
                return new DisplayLedResponse(protocol, data);
            case 'J':
                return new DefaultLedResponse(ScribeCommandType.SET_LED, data);
            case 'K':
                return new DefaultLedResponse(ScribeCommandType.GET_LED, data);
            case 'Q':
                return new SleepModeResponse(data);
            case 'P':
                return new StopFileTransferResponse(data);
            case 'E':
                return new EraseFilesResponse(data);
            case 'B':
                return new AnnotateFileResponse(data);
            case 'M':
                return new SetModeResponse(data);
            case 'Y':
                return new PerformCalibrationResponse(data);
            case 'G':
                return new PollingMPUResponse(data);
            default:
                // The isWarnEnabled check avoids formatting the whole packet with Arrays.toString
                // when warnings are off.
                if (log.isWarnEnabled()) {
                    log.warn("Received an unhandled bluetooth packet: {}", Arrays.toString(data));
                }
                break;
        }
        return null;
    }

    protected ScribeResponse(ScribeCommandType commandType) {
        mType = commandType;
    }

    public ScribeCommandType getCommandType() {
        return mType;
    }

    /**
     * Stores the array reference as given, so later changes to the caller's array show through
     * getData.
     */
    public void setData(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "ScribeResponse{" +
                "mType=" + mType +
                '}';
    }
}
