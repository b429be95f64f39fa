/*
 * Holds one ScribeDevice, set in the constructor and never changed, since no setter exists.
 */
package com.fendador.runscribe.service.event;

import com.fendador.scribesdk.model.ScribeDevice;

public class DetectedRecordingDeviceEvent {

    private ScribeDevice device;

    public DetectedRecordingDeviceEvent(ScribeDevice device) {
        this.device = device;
    }

    public ScribeDevice getDevice() {
        return device;
    }
}
