/*
 * Holds a ScribeDevice and a hardware-version flag, both fixed once constructed. The flag is false
 * unless the two-argument constructor sets it.
 */
package com.fendador.runscribe.service.event;

import com.fendador.scribesdk.model.ScribeDevice;

public class UserDeviceUpdatedEvent {

    private final ScribeDevice mScribeDevice;

    private  boolean mHardwareVersionUpdated = false;

    /**
     * Leaves the hardware-version flag at its default of false.
     */
    public UserDeviceUpdatedEvent(ScribeDevice scribeDevice) {
        this.mScribeDevice = scribeDevice;
    }

    public UserDeviceUpdatedEvent(ScribeDevice scribeDevice, boolean hardwareVersionUpdated) {
        this.mScribeDevice = scribeDevice;
        this.mHardwareVersionUpdated = hardwareVersionUpdated;
    }

    public ScribeDevice getScribeDevice() {
        return this.mScribeDevice;
    }

    public boolean isHardwareVersionUpdated() {
        return this.mHardwareVersionUpdated;
    }

}
