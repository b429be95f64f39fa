package com.fendador.scribesdk.model;

import f5.e_2;

/**
 * Writes the name straight into the package-private deviceName field. device must be set before
 * accept is called.
 */
class DeviceNameConsumer implements e_2<String> {

    ScribeDevice device;

    @Override
    public void accept(final String s) throws Exception {
        device.deviceName = s;
    }
}
