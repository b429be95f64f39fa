/*
 * Lets a drawer fragment report the menu option id it belongs to.
 */
package com.fendador.runscribe.activity;

public interface NavigationDrawerFragment {
    int getMenuOptionId();
}
