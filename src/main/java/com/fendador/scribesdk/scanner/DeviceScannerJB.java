/*
 * Scans for BLE devices through the older LeScanCallback API and parses each raw advertisement
 * itself to read the advertised service UUIDs. A Scribe service UUID yields a
 * ScribeDeviceScanResult, and any of three fixed UUIDs yields a DfuDeviceScanResult; both go
 * through deliverResult, while other devices are only logged. The stream ends after the timeout
 * via take. Completion or disposal schedules stop on the main thread, which ends the platform scan
 * using the same callback object.
 */
package com.fendador.scribesdk.scanner;

import io.reactivex.Observable;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.StartScanException;
import com.fendador.scribesdk.model.ScribeDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceScannerJB extends DeviceScanner {


    final static Logger log = LoggerFactory.getLogger(DeviceScannerJB.class);

    /**
     * Kept in a field because stopLeScan must receive the same callback instance that startLeScan
     * registered.
     */
    BluetoothAdapter.LeScanCallback scanCallback;

    BluetoothAdapter bluetoothAdapter;

    /**
     * Extracts the 16-bit and 128-bit service UUIDs from raw advertising data.
     *
     * @param scanRecord raw advertising data
     * @return the service UUIDs found
     */
    final List<UUID> parseServiceUuids(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<>();

        int offset = 0;
        // Each advertising structure is a length byte followed by that many bytes, the first of
        // which is the type. The loop needs at least three bytes left to read one structure.
        while (offset < (scanRecord.length - 2)) {
            // Masked so the length reads as 0 to 255. A zero length ends parsing, as happens at
            // the zero padding after the last structure.
            int len = scanRecord[offset++] & 0xFF;
            if (len == 0) break;

            // The length counts the type byte, so end is one past the structure's last byte. A
            // structure that runs past the array stops parsing.
            int end = offset + len;
            if (end > scanRecord.length) break;

            int type = scanRecord[offset++];
            switch (type) {
                case 0x02:
                case 0x03: // Lists of 16-bit UUIDs
                    while (offset + 2 <= end) {
                        // The pair is little-endian: bytes 0x0F, 0x18 give 0x0F + (0x18 << 8) =
                        // 0x180F.
                        int uuid16 = (scanRecord[offset++] & 0xFF) + ((scanRecord[offset++] & 0xFF) << 8);
                        // Places the 16-bit value into the Bluetooth base UUID; for example,
                        // 0x180F becomes 0000180f-0000-1000-8000-00805f9b34fb.
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;

                case 0x06: // Lists of 128-bit UUIDs
                case 0x07:
                    // Loop through the advertised 128-bit UUID's.
                    while (offset + 16 <= end) {
                        // Wrap the advertised bits and order them.
                        ByteBuffer buffer = ByteBuffer.wrap(scanRecord, offset, 16).order(ByteOrder.LITTLE_ENDIAN);
                        // The first long read holds the UUID's low 64 bits and the second its high
                        // 64 bits.
                        long leastSignificantBits = buffer.getLong();
                        long mostSignificantBits = buffer.getLong();
                        uuids.add(new UUID(mostSignificantBits, leastSignificantBits));
                        // Move the offset to read the next uuid.
                        offset += 16;
                    }
                    break;

                default:
                    break;
            }
            // Jumps to the next structure however much the case consumed, so unknown types and
            // leftover bytes in a list are skipped.
            offset = end;
        }

        return uuids;
    }


    @Override
    public Observable<BaseScanResult> scan(final long timeoutInMills, final boolean trackRssi) {
        return Observable.<BaseScanResult>create(subscriber -> {
            // Refuses a second scan while one is running, because both would share the cache, the
            // callback field and the state.
            if (state == State.SCANNING) {
                subscriber.onError(new StartScanException("We already scanning"));
                return;
            }

            final UUID serverServiceUUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
            final UUID dfuServiceUUID = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");
            final UUID dfuLegacyUUID = UUID.fromString("FFFFFE59-0000-1000-8000-00805F9B34FB");


            this.scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    final List<UUID> foundUuids = parseServiceUuids(scanRecord);

                    // parseServiceUuids returns an empty list rather than null when it finds
                    // nothing, so devices without service UUIDs are ignored here.
                    if (foundUuids != null && foundUuids.size() > 0) {
                        // Scribe is checked first, so an advertisement listing both the Scribe
                        // UUID and a DFU UUID becomes a Scribe result.
                        if (foundUuids.contains(Constants.SCRIBE_SERVICE_UUID)) {
                            ScribeDevice scribeDevice = new ScribeDevice(eventBus, device.getAddress(), device.getName());
                            ScribeDeviceScanResult scanResult = new ScribeDeviceScanResult(scribeDevice, rssi, scanRecord);
                            deliverResult(scanResult, trackRssi, subscriber);
                        } else if (foundUuids.contains(serverServiceUUID) || foundUuids.contains(dfuServiceUUID) || foundUuids.contains(dfuLegacyUUID)) {
                            DfuDeviceScanResult scanResult = new DfuDeviceScanResult(device.getName(), device.getAddress(), rssi, scanRecord);
                            deliverResult(scanResult, trackRssi, subscriber);
                        } else {
                            if (foundUuids.get(0) != null) {
                                log.info(Constants.LoggingMarker.SCAN, "Discovered some device with UUID {}", foundUuids.get(0).toString());
                            }
                        }
                    }
                }
            };

            if (bluetoothAdapter == null) {
                subscriber.onError(new StartScanException("Bluetooth adapter is null"));
                return;
            }

            // startLeScan returns false when the platform does not start the scan. The state moves
            // to SCANNING only on success, so a failed start leaves stop nothing to undo.
            boolean startedScan = bluetoothAdapter.startLeScan(scanCallback);

            if (startedScan) {
                log.info(Constants.LoggingMarker.SCAN, "Started scanning devices for {} ms", timeoutInMills);
                setState(State.SCANNING);
            } else {
                subscriber.onError(new StartScanException("Error while starting up le scan."));
            }
        })
                .take(timeoutInMills, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnDispose(() -> {
                    // Both this hook and the completion hook call stop. stop does nothing unless
                    // SCANNING, so whichever call runs second has no effect.
                    log.info(Constants.LoggingMarker.SCAN, "scan doOnUnsubscribe");
                    AndroidSchedulers.mainThread().createWorker().schedule(() -> stop());

                })
                .doOnComplete(() -> {
                    log.info(Constants.LoggingMarker.SCAN, "scan doOnTerminate");
                    AndroidSchedulers.mainThread().createWorker().schedule(() -> stop());
                });
    }


    @Override
    public void stop() {
        // Guarding on SCANNING also keeps stopLeScan from receiving a callback that was created
        // but never registered.
        if (state == State.SCANNING) {
            bluetoothAdapter.stopLeScan(scanCallback);

            super.stop();
        }
    }

    protected DeviceScannerJB() {
        super(null);
    }
}
