/*
 * Declares no members; it is an empty scanner interface.
 */
package com.fendador.scribesdk.scanner;

public interface BootloaderScanner {

}
