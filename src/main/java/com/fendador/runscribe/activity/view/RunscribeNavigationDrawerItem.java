/*
 * Wraps a MenuDevice as a drawer list item of the device type. setMenuDevice lets the same item
 * point at new device data, which the holder reads on its next bindTo.
 */
package com.fendador.runscribe.activity.view;

import com.fendador.runscribe.model.MenuDevice;

/*
 * ViewModel for NavigationDrawer RunScribe device
 */
public class RunscribeNavigationDrawerItem implements RecyclerViewItem {
    private MenuDevice menuDevice;

    public RunscribeNavigationDrawerItem(MenuDevice device) {
        menuDevice = device;
    }

    public MenuDevice getDevice() {
        return menuDevice;
    }

    public void setMenuDevice(MenuDevice menuDevice) {
        this.menuDevice = menuDevice;
    }

    @Override
    public int getItemType() {
        return ITEM_TYPE_RUNSCRIBE_DEVICE;
    }
}
