package com.fendador.scribesdk.maintenance;

/**
 * Exception for Scribe diagnostics operations
 */
public class DiagnosticException extends Throwable {

    /**
     * Extends Throwable, so a catch (Exception) block does not catch it.
     */
    public DiagnosticException(final String message) {
        super(message);
    }
}
