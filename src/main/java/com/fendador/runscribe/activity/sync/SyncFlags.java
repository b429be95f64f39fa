/*
 * Declares a final class with no fields or methods.
 */
package com.fendador.runscribe.activity.sync;

public final class SyncFlags {
}
