/*
 * Decodes a motion-sensor poll reply whose second byte selects the MPUMode and so the layout of
 * the rest. The constructor dispatches to one of three private parsers, and each fills exactly one
 * of motionData, metricsData or sacralMetricData while the other two stay null. All three stay
 * null for modes without a parser. The is* methods report which getter holds data.
 */
package com.fendador.scribesdk.command;

import com.fendador.scribesdk.model.mpu.MPUMode;
import com.fendador.scribesdk.model.mpu.MetricsData;
import com.fendador.scribesdk.model.mpu.MotionData;
import com.fendador.scribesdk.model.mpu.SacralMetricData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollingMPUResponse extends ScribeResponse {

    private static final Logger logger = LoggerFactory.getLogger(PollingMPUResponse.class);

    private MotionData motionData;
    private MetricsData metricsData;
    private SacralMetricData sacralMetricData;
    private MPUMode mode;

    public PollingMPUResponse(byte[] data) {
        super(ScribeCommandType.POLLING_MPU);
        setData(data);
        ByteBuffer bb = ByteBuffer.wrap(data);
        // Skips the command code; the mode byte is masked to 0–255 before lookup, so codes 0x80
        // and above stay positive.
        bb.get();
        mode = MPUMode.fromCode(bb.get() & 0xFF);

        switch (mode) {
            case REAL_TIME_METRICS: {
                parseRealTimeMetrics(bb);
                break;
            }

            case SACRAL_METRICS: {
                parseSacralMetrics(bb);
                break;
            }

            case ACCEL:
            case GYRO:
            case COMPASS: {
                parseMotionData(bb);
                break;
            }

            default: {
                logger.warn("MPU type {} is not supported", mode);
            }
        }
    }

    /**
     * Reads the big-endian metrics block in a fixed order: four single bytes, then seven shorts,
     * eighteen bytes in all after the two header bytes.
     */
    private void parseRealTimeMetrics(ByteBuffer bb) {
        metricsData = new MetricsData();
        byte temp = bb.get();
        // Bits 4–5 give the foot index and the low nibble plus one gives the strike type, so 0x23
        // yields foot index 2 and strike type 4.
        metricsData.setFootIndex((byte) ((temp & 0x30) >> 4));
        metricsData.setFootStrikeType((byte) ((temp & 0x0F) + 1));
        temp = bb.get();
        // Unsigned byte in sixteenths: a raw 40 becomes 2.5.
        metricsData.setImpactGs((temp & 0xFF) / 16.0);
        temp = bb.get();
        metricsData.setBrakingGs((temp & 0xFF) / 16.0);
        temp = bb.get();
        metricsData.setStrideRate(temp & 0xFF);
        short temp1 = bb.getShort();
        // Unsigned 16-bit value in 1/256 units, so 384 becomes 1.5; the pace below uses hundredths
        // instead.
        metricsData.setStrideLength((temp1 & 0xFFFF) / 256.0);
        temp1 = bb.getShort();
        metricsData.setStridePace((temp1 & 0xFFFF) / 100.0);
        temp1 = bb.getShort();
        metricsData.setContactTime((short) (temp1 & 0xFFFF));
        temp1 = bb.getShort();
        // Unlike the other scaled shorts, flight ratio and pronation excursion are divided while
        // still signed, so a raw 0xFFF0 gives -2.0 here.
        metricsData.setFlightRatio(temp1 / 8.0);
        temp1 = bb.getShort();
        metricsData.setPower((short) (temp1 & 0xFFFF));
        temp1 = bb.getShort();
        metricsData.setPronationExcursion(temp1 / 10.0);
        temp1 = bb.getShort();
        metricsData.setPronationVelocity((short) (temp1 & 0xFFFF));
    }

    /**
     * Called only for ACCEL, GYRO and COMPASS. It reads one three-axis short triplet for that
     * sensor and then four quaternion shorts, fourteen little-endian bytes.
     */
    private void parseMotionData(ByteBuffer bb) {
        // Sensor data is sent in little-endian byte order
        bb.order(ByteOrder.LITTLE_ENDIAN);
        motionData = new MotionData();

        switch (mode) {
            case ACCEL: {
                motionData.setAccelX(bb.getShort());
                motionData.setAccelY(bb.getShort());
                motionData.setAccelZ(bb.getShort());
                break;
            }

            case GYRO: {
                motionData.setGyroX(bb.getShort());
                motionData.setGyroY(bb.getShort());
                motionData.setGyroZ(bb.getShort());
                break;
            }

            case COMPASS: {
                motionData.setCompassX(bb.getShort());
                motionData.setCompassY(bb.getShort());
                motionData.setCompassZ(bb.getShort());
                break;
            }

            default: {
                logger.warn("Motion data type {} is not supported", mode);
            }
        }
        short tempShort;
        tempShort = bb.getShort();
        // Quaternion components are fixed point with 16384 as 1.0, so a raw 8192 becomes 0.5 and
        // -16384 becomes -1.0.
        motionData.setQuaternion0(tempShort / 16384.0);
        tempShort = bb.getShort();
        motionData.setQuaternion1(tempShort / 16384.0);
        tempShort = bb.getShort();
        motionData.setQuaternion2(tempShort / 16384.0);
        tempShort = bb.getShort();
        motionData.setQuaternion3(tempShort / 16384.0);
    }

    private void parseSacralMetrics(ByteBuffer bb) {
        sacralMetricData = new SacralMetricData();
        byte temp = bb.get();
        // Uses the same bit layout as the metrics foot index, bits 4–5 of the first byte; the
        // second byte is unsigned eighths, so 20 becomes 2.5.
        sacralMetricData.setStepIndex((byte) ((temp & 0x30) >> 4));
        temp = bb.get();
        sacralMetricData.setVerticalOsc((temp & 0xFF) / 8.0);
    }

    public MetricsData getMetricsData() {
        return metricsData;
    }

    public MotionData getMotionData() {
        return motionData;
    }

    public SacralMetricData getSacralMetricData() {
        return sacralMetricData;
    }

    public boolean isMotion() {
        return mode == MPUMode.ACCEL || mode == MPUMode.GYRO || mode == MPUMode.COMPASS;
    }

    public boolean isRealTimeMetrics() {
        return mode == MPUMode.REAL_TIME_METRICS;
    }

    public boolean isSacralMetrics() {
        return mode == MPUMode.SACRAL_METRICS;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PollingMPUResponse{");
        sb.append("mMode=").append(mode);
        sb.append('}');
        return sb.toString();
    }
}
