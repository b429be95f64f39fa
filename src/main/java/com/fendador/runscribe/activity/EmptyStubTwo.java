/*
 * Empty final class with no fields, methods or constructors.
 */
package com.fendador.runscribe.activity;

public final class EmptyStubTwo {}
