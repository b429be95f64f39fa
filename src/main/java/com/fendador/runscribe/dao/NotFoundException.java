/*
 * Checked exception that carries only a message string.
 */
package com.fendador.runscribe.dao;

public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
