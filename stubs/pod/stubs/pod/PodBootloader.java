/*
 * Part of the pod stand-in (see PodStandIn): the pod's bootloader, the DFU mode that F starts. The pod
 * then advertises at MAC+1 (PodStandIn.advert) and takes a new firmware image as the Nordic DFU library
 * sends it: Secure DFU (service FE59) from hardware 3.0, legacy DFU (service 00001530) below. Once the
 * image is whole (Secure DFU: its CRC-16 is the one the init packet names; legacy: the announced size
 * arrived and is validated) it starts the image: the link drops and the pod comes back as itself,
 * running the version the image names.
 */
package stubs.pod;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

final class PodBootloader {

    static final UUID SECURE_CONTROL = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    static final UUID SECURE_PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    static final UUID LEGACY_CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    static final UUID LEGACY_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");

    /** Where a firmware image names its version: "VERSION " and the version, NUL-terminated. */
    static final int VERSION_OFFSET = 0x100;

    private static final int COMMAND = 1, DATA = 2;
    private static final int SUCCESS = 1, NOT_SUPPORTED = 2, INVALID_OBJECT = 5, NOT_PERMITTED = 8;
    private static final int MAX_COMMAND = 256, MAX_DATA = 4096;

    private final PodStandIn pod;
    private final boolean secure;
    private final UUID control;
    private int receipts;
    private int sinceReceipt;

    // Secure DFU: the command object (init packet) and the data received, executed up to a point
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private byte[] init;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int executed;
    private int objectType;
    private int objectEnd;

    // legacy DFU: the sizes, then the image
    private boolean awaitingSizes;
    private boolean receiving;
    private int imageSize = -1;

    PodBootloader(PodStandIn pod, boolean secure) {
        this.pod = pod;
        this.secure = secure;
        this.control = secure ? SECURE_CONTROL : LEGACY_CONTROL;
    }

    BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(secure ? PodStandIn.SECURE_DFU : PodStandIn.LEGACY_DFU,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic point = new BluetoothGattCharacteristic(control,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        point.addDescriptor(new BluetoothGattDescriptor(PodStandIn.NOTIFICATION_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(point);
        service.addCharacteristic(new BluetoothGattCharacteristic(secure ? SECURE_PACKET : LEGACY_PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** A write to the control point or the packet characteristic, on the pod's radio thread. */
    void write(UUID characteristic, byte[] value) {
        if (characteristic.equals(control)) {
            if (secure) {
                secureRequest(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN));
            } else {
                legacyRequest(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN));
            }
        } else if (secure) {
            securePacket(value);
        } else {
            legacyPacket(value);
        }
    }

    // ---- Secure DFU

    private void secureRequest(ByteBuffer in) {
        int op = in.get() & 0xFF;
        switch (op) {
            case 0x01: {
                int type = in.get();
                int size = in.getInt();
                if (type == COMMAND && size <= MAX_COMMAND) {
                    command.reset();
                } else if (type == DATA && size <= MAX_DATA) {
                    keep(data, executed);
                } else {
                    reply(op, type == COMMAND || type == DATA ? NOT_PERMITTED : INVALID_OBJECT);
                    return;
                }
                objectType = type;
                objectEnd = (type == COMMAND ? 0 : executed) + size;
                // receipts count from the object's start
                sinceReceipt = 0;
                reply(op, SUCCESS);
                break;
            }
            case 0x02:
                receipts = in.getShort() & 0xFFFF;
                sinceReceipt = 0;
                reply(op, SUCCESS);
                break;
            case 0x03:
                reply(op, SUCCESS, checksum(objectType));
                break;
            case 0x04:
                execute();
                break;
            case 0x06: {
                int type = in.get();
                if (type != COMMAND && type != DATA) {
                    reply(op, INVALID_OBJECT);
                    return;
                }
                objectType = type;
                byte[] info = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(type == COMMAND ? MAX_COMMAND : MAX_DATA).put(checksum(type)).array();
                reply(op, SUCCESS, info);
                break;
            }
            default:
                reply(op, NOT_SUPPORTED);
        }
    }

    private void securePacket(byte[] value) {
        ByteArrayOutputStream object = objectType == COMMAND ? command : data;
        object.write(value, 0, value.length);
        // a whole object gets no receipt: the client asks for its checksum next
        int end = objectType == COMMAND ? command.size() : data.size();
        if (receipts > 0 && ++sinceReceipt >= receipts && end < objectEnd) {
            sinceReceipt = 0;
            reply(0x03, SUCCESS, checksum(objectType));
        }
    }

    private void execute() {
        if (objectType == COMMAND) {
            init = command.toByteArray();
            reply(0x04, init.length > 2 ? SUCCESS : INVALID_OBJECT);
            return;
        }
        if (init == null || data.size() != objectEnd) {
            reply(0x04, NOT_PERMITTED);
            return;
        }
        executed = data.size();
        reply(0x04, SUCCESS);
        // the init packet ends with the image's CRC-16 (CCITT, little-endian)
        int expected = (init[init.length - 2] & 0xFF) | (init[init.length - 1] & 0xFF) << 8;
        if (crc16(data.toByteArray()) == expected) {
            pod.startImage(version(data.toByteArray()));
        }
    }

    /** Offset and CRC-32 of the object type's bytes so far, little-endian. */
    private byte[] checksum(int type) {
        byte[] bytes = (type == COMMAND ? command : data).toByteArray();
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).putInt((int) crc.getValue())
                .array();
    }

    // ---- legacy DFU

    private void legacyRequest(ByteBuffer in) {
        int op = in.get() & 0xFF;
        switch (op) {
            case 0x01:
                awaitingSizes = true;
                break;
            case 0x02:
                // no init packet is needed by this bootloader: accepted as it is
                if (in.remaining() == 0 || in.get() == 1) {
                    legacyReply(op, SUCCESS);
                }
                break;
            case 0x03:
                receiving = imageSize >= 0;
                data.reset();
                sinceReceipt = 0;
                if (!receiving) {
                    legacyReply(op, NOT_PERMITTED);
                }
                break;
            case 0x04:
                legacyReply(op, imageSize >= 0 && data.size() == imageSize ? SUCCESS : INVALID_OBJECT);
                break;
            case 0x05:
                if (imageSize >= 0 && data.size() == imageSize) {
                    pod.startImage(version(data.toByteArray()));
                }
                break;
            case 0x08:
                receipts = in.getShort() & 0xFFFF;
                break;
            default:
                legacyReply(op, NOT_SUPPORTED);
        }
    }

    private void legacyPacket(byte[] value) {
        if (awaitingSizes) {
            // soft device, bootloader and application sizes (or the application's alone)
            ByteBuffer sizes = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            imageSize = value.length >= 12 ? sizes.getInt(8) : sizes.getInt(0);
            awaitingSizes = false;
            legacyReply(0x01, SUCCESS);
            return;
        }
        if (!receiving) {
            return;
        }
        data.write(value, 0, value.length);
        if (data.size() >= imageSize) {
            receiving = false;
            legacyReply(0x03, data.size() == imageSize ? SUCCESS : INVALID_OBJECT);
        } else if (receipts > 0 && ++sinceReceipt >= receipts) {
            sinceReceipt = 0;
            pod.notifyBootloader(control, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x11)
                    .putInt(data.size()).array());
        }
    }

    private void legacyReply(int op, int status) {
        pod.notifyBootloader(control, new byte[]{0x10, (byte) op, (byte) status});
    }

    // ---- common

    private void reply(int op, int status, byte... rest) {
        byte[] out = new byte[3 + rest.length];
        out[0] = 0x60;
        out[1] = (byte) op;
        out[2] = (byte) status;
        System.arraycopy(rest, 0, out, 3, rest.length);
        pod.notifyBootloader(control, out);
    }

    private static void keep(ByteArrayOutputStream stream, int length) {
        byte[] bytes = stream.toByteArray();
        stream.reset();
        stream.write(bytes, 0, Math.min(length, bytes.length));
    }

    /** The version the image names, or null. */
    static String version(byte[] image) {
        byte[] tag = "VERSION ".getBytes(StandardCharsets.US_ASCII);
        if (image.length < VERSION_OFFSET + tag.length
                || !Arrays.equals(Arrays.copyOfRange(image, VERSION_OFFSET, VERSION_OFFSET + tag.length), tag)) {
            return null;
        }
        int end = VERSION_OFFSET + tag.length;
        while (end < image.length && image[end] != 0) {
            end++;
        }
        return new String(image, VERSION_OFFSET + tag.length, end - VERSION_OFFSET - tag.length, StandardCharsets.US_ASCII);
    }

    static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
