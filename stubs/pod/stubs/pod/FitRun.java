/*
 * Part of the pod stand-in (see PodStandIn): makes the run files a pod holds. A pod records FIT-shaped
 * files: a 14-byte header (data size, ".FIT", header CRC), a file_id message, timer and annotation
 * events (global 21) and one "record" message (global 20) per recorded second with timestamp (253,
 * device seconds since 1989-12-31), cumulative distance (5, cm), cadence (4, strides/min) and stance
 * time (41, 0.1 ms), then the 2-byte file CRC. The values are made up from a seed, like a steady run.
 */
package stubs.pod;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class FitRun {

    private static final int[] CRC_TABLE = {
            0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
            0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400
    };

    /** FIT timer event types. */
    static final int START = 0, STOP = 1, STOP_ALL = 4;

    private FitRun() {
    }

    /** The FIT CRC-16 of data[from, to). */
    static int crc(byte[] data, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc = (crc >> 4) ^ CRC_TABLE[crc & 0xF] ^ CRC_TABLE[data[i] & 0xF];
            crc = (crc >> 4) ^ CRC_TABLE[crc & 0xF] ^ CRC_TABLE[(data[i] >> 4) & 0xF];
        }
        return crc;
    }

    /**
     * A run recorded from start to stop (device seconds), without the paused spans ({from, to}), with
     * the given events ({time, event, event type, group, data}) among its records.
     */
    static byte[] make(long start, long stop, List<long[]> pauses, List<long[]> events, int product, long serial) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // definitions: file_id (local 0), event (local 1), record (local 2); little-endian fields
        define(data, 0, 0, new int[][]{{0, 1, 0x00}, {1, 2, 0x84}, {2, 2, 0x84}, {3, 4, 0x8C}, {4, 4, 0x86}});
        define(data, 1, 21, new int[][]{{253, 4, 0x86}, {0, 1, 0x00}, {1, 1, 0x00}, {4, 1, 0x02}, {3, 4, 0x86}});
        define(data, 2, 20, new int[][]{{253, 4, 0x86}, {5, 4, 0x86}, {4, 1, 0x02}, {41, 2, 0x84}});
        message(data, 0, new long[]{4, 255, product, serial & 0xFFFFFFFFL, start}, new int[]{1, 2, 2, 4, 4});

        List<long[]> timeline = new ArrayList<>();
        timeline.add(new long[]{start, 0, START, 0, 0});
        for (long[] pause : pauses) {
            timeline.add(new long[]{pause[0], 0, STOP, 0, 0});
            timeline.add(new long[]{pause[1], 0, START, 0, 0});
        }
        timeline.addAll(events);
        timeline.sort((a, b) -> Long.compare(a[0], b[0]));

        Random random = new Random(serial ^ start);
        long distance = 0;
        int next = 0;
        for (long t = start; t < stop; t++) {
            for (; next < timeline.size() && timeline.get(next)[0] <= t; next++) {
                message(data, 1, timeline.get(next), new int[]{4, 1, 1, 1, 4});
            }
            if (paused(t, pauses)) {
                continue;
            }
            distance += 270 + random.nextInt(70);
            message(data, 2, new long[]{t, distance, 84 + random.nextInt(9), 2250 + random.nextInt(450)},
                    new int[]{4, 4, 1, 2});
        }
        for (; next < timeline.size(); next++) {
            message(data, 1, timeline.get(next), new int[]{4, 1, 1, 1, 4});
        }
        message(data, 1, new long[]{stop, 0, STOP_ALL, 0, 0}, new int[]{4, 1, 1, 1, 4});

        byte[] body = data.toByteArray();
        byte[] file = new byte[14 + body.length + 2];
        file[0] = 14;
        file[1] = 0x20;
        put(file, 2, 2132, 2);
        put(file, 4, body.length, 4);
        file[8] = '.';
        file[9] = 'F';
        file[10] = 'I';
        file[11] = 'T';
        put(file, 12, crc(file, 0, 12), 2);
        System.arraycopy(body, 0, file, 14, body.length);
        put(file, file.length - 2, crc(file, 0, file.length - 2), 2);
        return file;
    }

    private static boolean paused(long t, List<long[]> pauses) {
        for (long[] pause : pauses) {
            if (t >= pause[0] && t < pause[1]) {
                return true;
            }
        }
        return false;
    }

    private static void define(ByteArrayOutputStream out, int local, int global, int[][] fields) {
        out.write(0x40 | local);
        out.write(0);
        out.write(0);
        out.write(global & 0xFF);
        out.write(global >> 8);
        out.write(fields.length);
        for (int[] field : fields) {
            out.write(field[0]);
            out.write(field[1]);
            out.write(field[2]);
        }
    }

    private static void message(ByteArrayOutputStream out, int local, long[] values, int[] sizes) {
        out.write(local);
        for (int i = 0; i < sizes.length; i++) {
            for (int b = 0; b < sizes[i]; b++) {
                out.write((int) (values[i] >> (8 * b)) & 0xFF);
            }
        }
    }

    private static void put(byte[] into, int at, long value, int size) {
        for (int b = 0; b < size; b++) {
            into[at + b] = (byte) (value >> (8 * b));
        }
    }
}
