/*
 * An empty class with no fields or methods.
 */
package com.fendador.scribesdk.model;

public class DiagnosticResults {
}
