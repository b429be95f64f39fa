/*
 * Scans for BLE devices with the BluetoothLeScanner API in low-latency mode, reading service UUIDs
 * from the scan record the platform has already parsed. Advertisements naming the Scribe service
 * become ScribeDeviceScanResults, and two further fixed UUIDs become DfuDeviceScanResults; both
 * pass through deliverResult for caching and emission. The observable ends after the timeout via
 * take. Completion or disposal schedules stop on the main thread, which stops the platform scan
 * with the stored callback and resets the base state.
 */
package com.fendador.scribesdk.scanner;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.StartScanException;
import com.fendador.scribesdk.model.ScribeDevice;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Bus;

@TargetApi(21)
public class DeviceScannerLollipop extends DeviceScanner {

    static final Logger log = LoggerFactory.getLogger(DeviceScannerLollipop.class);

    /**
     * Obtained once when the scanner is built and reused by every scan and stop.
     */
    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Stored so that stopScan receives the same callback instance that startScan registered.
     */
    ScanCallback scanCallback;


    public DeviceScannerLollipop(Bus eventBus) {
        super(eventBus);
    }


    @Override
    public Observable<BaseScanResult> scan(final long timeoutInMills, final boolean trackRssi) {

        return Observable.<BaseScanResult>create(subscriber -> {
            // A second scan while one is running errors instead of replacing the shared callback.
            if (state == State.SCANNING) {
                subscriber.onError(new StartScanException("We already scanning"));
                return;
            }

            // Despite its name, this holds the Scribe service UUID; the other two are the ones
            // treated as DFU.
            final ParcelUuid serverServiceUUID = ParcelUuid.fromString(Constants.SCRIBE_SERVICE_UUID.toString());
            final ParcelUuid dfuServiceUUID = ParcelUuid.fromString("00001530-1212-EFDE-1523-785FEABCD123");
            final ParcelUuid dfuLegacyUUID = ParcelUuid.fromString("0000FE59-0000-1000-8000-00805F9B34FB");

            // Low-latency mode scans most aggressively, favouring fast discovery over power use.
            final ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            this.scanCallback = new ScanCallback() {

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);

                    // The scan never started, so the state goes back to IDLE before the error ends
                    // the stream.
                    setState(State.IDLE);
                    subscriber.onError(new StartScanException("Error while starting up le scan."));
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    final BluetoothDevice device = result.getDevice();
                    // Records without any service UUIDs are skipped, because classification rests
                    // only on UUIDs.
                    if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null && result.getScanRecord().getServiceUuids().size() > 0) {

                        final List<ParcelUuid> foundUuids = result.getScanRecord().getServiceUuids();
                        if (foundUuids.contains(serverServiceUUID)) { // this is Scribe
                            ScribeDevice scribeDevice = new ScribeDevice(eventBus, device.getAddress(), device.getName());
                            // getBytes gives the raw advertisement, which the result keeps as its
                            // advertising packet.
                            ScribeDeviceScanResult scanResult = new ScribeDeviceScanResult(scribeDevice, result.getRssi(), result.getScanRecord().getBytes());
                            deliverResult(scanResult, trackRssi, subscriber);
                        } else if (foundUuids.contains(dfuServiceUUID) || foundUuids.contains(dfuLegacyUUID)) { // this is Scribe DFU
                            DfuDeviceScanResult scanResult = new DfuDeviceScanResult(device.getName(), device.getAddress(), result.getRssi(), result.getScanRecord().getBytes());
                            deliverResult(scanResult, trackRssi, subscriber);
                        } else {
                            // Unmatched devices are only logged, by their first listed UUID, and
                            // are never emitted.
                            if (foundUuids.get(0) != null) {
                                log.info(Constants.LoggingMarker.SCAN, "Discovered some device with UUID {}", foundUuids.get(0).toString());
                            }
                        }
                    }
                }
            };

            log.info(Constants.LoggingMarker.SCAN, "Start scanning devices for {} ms", timeoutInMills);

            // getBluetoothLeScanner returns null while Bluetooth is off, and that case is reported
            // as an error instead of starting a scan.
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                // No filters are passed, so every nearby advertiser reaches the callback, and the
                // filtering happens there.
                bluetoothLeScanner.startScan(null, scanSettings, scanCallback);
                setState(State.SCANNING);
            } else {
                subscriber.onError(new StartScanException("Turn on the Bluetooth before performing this action"));
            }
        })
                .take(timeoutInMills, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnDispose(() -> {
                    log.info(Constants.LoggingMarker.SCAN, "scan doOnUnsubscribe");
                    // Stop runs on a main-thread worker, the same thread that subscribeOn uses to
                    // start the scan.
                    AndroidSchedulers.mainThread().createWorker().schedule(() -> stop());
                })
                .doOnComplete(() -> {
                    log.info(Constants.LoggingMarker.SCAN, "scan doOnTerminate");
                    AndroidSchedulers.mainThread().createWorker().schedule(() -> stop());
                });
    }

    @Override
    public void stop() {
        if (state == State.SCANNING) {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            // If Bluetooth was turned off in the meantime, the platform scan is not stopped here,
            // but the cache and state are still reset.
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
            super.stop();
        }
    }
}
