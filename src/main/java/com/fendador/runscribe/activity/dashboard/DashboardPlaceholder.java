/*
 * Declares an empty, final class with no members or behavior.
 */
package com.fendador.runscribe.activity.dashboard;

public final class DashboardPlaceholder {
}
