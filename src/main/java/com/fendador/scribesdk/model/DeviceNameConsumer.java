/*
 * Stores each string it receives as the deviceName of the ScribeDevice held in device.
 */
package com.fendador.scribesdk.model;

import io.reactivex.functions.Consumer;

class DeviceNameConsumer implements Consumer<String> {

    ScribeDevice device;

    @Override
    public void accept(final String s) throws Exception {
        device.deviceName = s;
    }
}
