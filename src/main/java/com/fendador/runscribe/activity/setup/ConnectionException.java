/*
 * Checked exception for a failed device connection that carries the device address with the
 * message; the message-and-cause constructor stores an empty string as the address.
 */
package com.fendador.runscribe.activity.setup;

public class ConnectionException extends Exception {

    private final String mAddress;

    public ConnectionException(String message, String address) {
        super(message);
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
        mAddress = "";
    }

    public ConnectionException(String address, String message, Throwable cause) {
        super(message, cause);
        mAddress = address;
    }
}
