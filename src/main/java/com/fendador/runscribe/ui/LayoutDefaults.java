/*
 * Declares an empty final class with no fields, methods or state of its own.
 */
package com.fendador.runscribe.ui;

public final class LayoutDefaults {
}
