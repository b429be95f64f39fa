/*
 * Immutable event asking for a firmware update of the device at an address, tagged with one of
 * three RequestType values and an optional serial number. The two-argument constructor leaves the
 * serial number null, so whoever reads getSerialNumber must handle null.
 */
package com.fendador.runscribe.activity.event;

public class FirmwareUpdateRequestEvent {

    private final String mDeviceAddress;
    private final String mSerialNumber;
    private final RequestType mRequestType;

    public FirmwareUpdateRequestEvent(String deviceAddress, RequestType requestType) {
        mDeviceAddress = deviceAddress;
        mSerialNumber = null;
        mRequestType = requestType;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public RequestType getRequestType() {
        return mRequestType;
    }

    public enum RequestType {
        OUTDATED_DEVICE_TYPE,
        UNAVAILABLE_DEVICE_TYPE,
        NO_BT_ADDRESS_DEVICE_TYPE
    }

    public FirmwareUpdateRequestEvent(String address, String serialNumber, RequestType requestType) {
        mDeviceAddress = address;
        mSerialNumber = serialNumber;
        mRequestType = requestType;
    }
}
