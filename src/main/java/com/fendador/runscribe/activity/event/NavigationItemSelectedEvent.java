/*
 * Immutable event wrapping the chosen NavigationDrawerItem, which getNavItem hands back unchanged
 * to whoever handles the event.
 */
package com.fendador.runscribe.activity.event;

import com.fendador.runscribe.activity.view.NavigationDrawerItem;

public class NavigationItemSelectedEvent {
    private final NavigationDrawerItem navItem;
    public NavigationItemSelectedEvent(NavigationDrawerItem navItem){
        this.navItem = navItem;
    }

    public NavigationDrawerItem getNavItem() {
        return navItem;
    }
}
