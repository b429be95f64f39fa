/*
 * Shared base for BLE scanners. Subclasses start a platform scan and pass each match to
 * deliverResult, which keeps a cache keyed by address so each device is emitted once, and again on
 * RSSI changes when tracking is on. Every change between IDLE and SCANNING is posted to the event
 * bus. stop clears the cache and returns to IDLE.
 */
package com.fendador.scribesdk.scanner;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.event.LeStateChangedEvent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Bus;

public abstract class DeviceScanner {

    private static final Logger log = LoggerFactory.getLogger(DeviceScanner.class);

    /**
     * Keyed by device address and guarded by this object's monitor in deliverResult and stop.
     */
    protected Map<String, BaseScanResult> scanResults = new HashMap<>();

    protected State state;
    protected Bus eventBus;

    public DeviceScanner(Bus eventBus) {
        this.eventBus = eventBus;
        state = State.IDLE;
    }

    /**
     * Example: a device first seen at -60 is stored and emitted, and a later -60 sighting is
     * dropped. A -55 sighting with trackRssi updates the stored instance and emits that same
     * object again; without trackRssi it is dropped.
     */
    protected synchronized void deliverResult(BaseScanResult scanResult, boolean trackRssi, ObservableEmitter<? super BaseScanResult> subscriber) {
        if (scanResults.keySet().contains(scanResult.getDeviceAddress())) {
            BaseScanResult foundBefore = scanResults.get(scanResult.getDeviceAddress());

            if (trackRssi && !foundBefore.getRssi().equals(scanResult.getRssi())) {
                foundBefore.setRssi(scanResult.getRssi());
                log.info(Constants.LoggingMarker.SCAN, "New RSSI {} for device {} with address {}", foundBefore.getRssi(), foundBefore.getDeviceName(), foundBefore.getDeviceAddress());
                subscriber.onNext(foundBefore);
            }
        } else {
            log.info(Constants.LoggingMarker.SCAN, "Found device {} with address {} with RSSI {}", scanResult.getDeviceName(), scanResult.getDeviceAddress(), scanResult.getRssi());
            scanResults.put(scanResult.getDeviceAddress(), scanResult);
            subscriber.onNext(scanResult);
        }
    }


    public abstract Observable<BaseScanResult> scan(long timeoutInMills, boolean trackRssi);


    public State getState() {
        return state;
    }

    public void stop() {
        log.info(Constants.LoggingMarker.SCAN, "Scanning stopped.");
        synchronized (this) {
            scanResults.clear();
        }
        setState(State.IDLE);
    }

    protected void setState(State state) {
        // Posting only on a real change keeps repeated stop calls from sending duplicate IDLE
        // events.
        if (this.state != state) {
            this.state = state;
            eventBus.post(new LeStateChangedEvent(state));
        }
    }

    public enum State {
        IDLE,
        SCANNING
    }
}
