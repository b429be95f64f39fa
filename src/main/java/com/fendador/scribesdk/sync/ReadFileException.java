/*
 * Checked exception for file reads, created only through two factory methods, each pairing a fixed
 * message with a numeric error code.
 */
package com.fendador.scribesdk.sync;

public class ReadFileException extends Exception {
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private int errorCode;

    private ReadFileException() {
    }

    private ReadFileException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public static ReadFileException integrityError() {
        return new ReadFileException("Error confirming file integrity",
                501);
    }

    public static ReadFileException repeatedPointerError() {
        return new ReadFileException("Missed the same file pointer second time",
                502);
    }

}
