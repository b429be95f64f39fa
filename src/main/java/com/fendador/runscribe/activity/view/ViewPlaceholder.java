/*
 * Declares an empty final class with no members.
 */
package com.fendador.runscribe.activity.view;

public final class ViewPlaceholder {
}
