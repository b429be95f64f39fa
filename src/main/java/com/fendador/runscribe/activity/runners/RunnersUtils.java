/*
 * Declares an empty final class with no members.
 */
package com.fendador.runscribe.activity.runners;

public final class RunnersUtils {
}
