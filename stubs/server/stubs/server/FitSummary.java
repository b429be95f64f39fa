/*
 * Part of the REST server stand-in (see RestServer): reads what a run needs from an uploaded run
 * file. Run files are FIT-shaped (12 or 14 byte header with the data size and ".FIT", records, a
 * 2-byte trailer). The stand-in walks the definition and data records and sums the FIT "record"
 * messages (global number 20): timestamp (field 253, s), distance (5, cm, cumulative), cadence
 * (4, strides per minute) and stance time (41, 0.1 ms). Anything else in the file is skipped.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class FitSummary {

    /** Seconds from the Unix epoch to the FIT epoch, 1989-12-31T00:00:00Z. */
    static final long FIT_EPOCH = 631065600L;

    long firstTimestamp = -1;
    long lastTimestamp = -1;
    double distance;
    double steps;
    double contactTimeSum;
    int contactTimeCount;

    private static final class Definition {
        int global;
        boolean bigEndian;
        int[] numbers;
        int[] sizes;
        int developerBytes;
    }

    double seconds() {
        return firstTimestamp < 0 ? 0 : lastTimestamp - firstTimestamp;
    }

    /** Throws IllegalArgumentException with the reason when the file can't be read as a run. */
    static FitSummary read(byte[] f) {
        if (f.length < 12 || (f[0] != 12 && f[0] != 14)
                || !".FIT".equals(new String(f, 8, 4, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("not a FIT file");
        }
        int headerSize = f[0];
        long end = headerSize + number(f, 4, 4, false);
        if (end + 2 > f.length) {
            throw new IllegalArgumentException("end of file reached: the file holds " + (f.length - headerSize - 2)
                    + " of the " + (end - headerSize) + " data bytes its header announces");
        }
        FitSummary summary = new FitSummary();
        Map<Integer, Definition> definitions = new HashMap<>();
        long lastTime = -1;
        int pos = headerSize;
        try {
            while (pos < end) {
                int header = f[pos++] & 0xFF;
                int local;
                long time = -1;
                if ((header & 0x80) != 0) {
                    // compressed timestamp header: 5-bit offset from the last full timestamp
                    local = (header >> 5) & 0x3;
                    int offset = header & 0x1F;
                    if (lastTime >= 0) {
                        time = (lastTime & ~0x1FL) + offset + (offset < (lastTime & 0x1F) ? 0x20 : 0);
                    }
                } else if ((header & 0x40) != 0) {
                    Definition d = new Definition();
                    d.bigEndian = f[pos + 1] == 1;
                    d.global = (int) number(f, pos + 2, 2, d.bigEndian);
                    int count = f[pos + 4] & 0xFF;
                    pos += 5;
                    d.numbers = new int[count];
                    d.sizes = new int[count];
                    for (int i = 0; i < count; i++, pos += 3) {
                        d.numbers[i] = f[pos] & 0xFF;
                        d.sizes[i] = f[pos + 1] & 0xFF;
                    }
                    if ((header & 0x20) != 0) {
                        int developerCount = f[pos++] & 0xFF;
                        for (int i = 0; i < developerCount; i++, pos += 3) {
                            d.developerBytes += f[pos + 1] & 0xFF;
                        }
                    }
                    definitions.put(header & 0x0F, d);
                    continue;
                } else {
                    local = header & 0x0F;
                }
                Definition d = definitions.get(local);
                if (d == null) {
                    throw new IllegalArgumentException("FIT data record without a definition");
                }
                long distance = -1, cadence = -1, stance = -1;
                for (int i = 0; i < d.numbers.length; i++) {
                    long value = d.sizes[i] <= 4 ? number(f, pos, d.sizes[i], d.bigEndian) : -1;
                    if (value == (1L << (8 * d.sizes[i])) - 1) {
                        value = -1; // FIT "invalid" value
                    }
                    pos += d.sizes[i];
                    switch (d.numbers[i]) {
                        case 253: time = value; break;
                        case 5: distance = value; break;
                        case 4: cadence = value; break;
                        case 41: stance = value; break;
                        default: break;
                    }
                }
                pos += d.developerBytes;
                if (time >= 0 && (header & 0x80) == 0) {
                    lastTime = time;
                }
                if (d.global == 20) {
                    summary.record(time, distance, cadence, stance);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            pos = Integer.MAX_VALUE;
        }
        if (pos > end) {
            throw new IllegalArgumentException("end of file reached inside a FIT record");
        }
        return summary;
    }

    private void record(long time, long distanceCm, long cadence, long stance) {
        if (time >= 0) {
            if (firstTimestamp < 0) {
                firstTimestamp = time;
            } else if (cadence >= 0 && time > lastTimestamp) {
                steps += cadence * 2.0 * (time - lastTimestamp) / 60.0;
            }
            lastTimestamp = time;
        }
        if (distanceCm >= 0) {
            distance = distanceCm / 100.0;
        }
        if (stance >= 0) {
            contactTimeSum += stance / 10.0;
            contactTimeCount++;
        }
    }

    private static long number(byte[] f, int pos, int size, boolean bigEndian) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            int b = f[pos + (bigEndian ? i : size - 1 - i)] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
