/*
 * Decodes the device clock reply: the command code, two version bytes, then four big-endian ints
 * for system time, recording time, last boot time and time since boot, nineteen bytes in all.
 * readTimestamp converts both timestamps to milliseconds on the same epoch.
 */
package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;

public class ReadTimeResponse extends ScribeResponse {

    private final int versionMajor;
    private final int versionMinor;
    private final long systemTime;
    private final long recordingTime;
    private final long lastBootTime;
    private final long timeSinceLastBoot;

    protected ReadTimeResponse(byte[] data) {
        super(ScribeCommandType.READ_TIME);
        setData(data);
        ByteBuffer bytes = ByteBuffer.wrap(data);
        bytes.get(); // mCommand;
        versionMajor = bytes.get();
        versionMinor = bytes.get();
        systemTime = readTimestamp(bytes);

        long _recordingTime = bytes.getInt();
        // A recording time of 196608 or more is replaced by 0; negative ints pass the check
        // unchanged.
        if (_recordingTime < 196608) {
            recordingTime = _recordingTime;
        } else {
            recordingTime = 0;
        }
        lastBootTime = readTimestamp(bytes);
        // Converts seconds to milliseconds in long arithmetic, so 3600 becomes 3,600,000 without
        // int overflow.
        timeSinceLastBoot = bytes.getInt() * 1000L;
    }

    private static long readTimestamp(ByteBuffer bytes) {
        int result = bytes.getInt();
        // Adds the signed offset to ScribeCommunicationObject's epoch seconds before scaling, so a
        // raw 10 gives (10 + epoch seconds) * 1000.
        long seconds = result + ScribeCommunicationObject.getEpochSeconds();
        return seconds * 1000L;
    }

    public long getRecordingTime() {
        return recordingTime;
    }

    public long getScribeTime() {
        return systemTime;
    }

    public long getUptime() {
        return timeSinceLastBoot;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ReadTimeResponse{");
        sb.append("mVersionMajor=").append(versionMajor);
        sb.append(", mVersionMinor=").append(versionMinor);
        sb.append(", mSystemTime=").append(systemTime);
        sb.append(", mRecordingTime=").append(recordingTime);
        sb.append(", mLastBootTime=").append(lastBootTime);
        sb.append(", mTimeSinceLastBoot=").append(timeSinceLastBoot);
        sb.append("} ").append(super.toString());
        return sb.toString();
    }
}
