package com.fendador.runscribe.activity.view;

/*
 * Object model for RecyclerView items. Has different item type tags to render headers/options.
 */
public interface RecyclerViewItem {
    /**
     * These values are used as item view types, so each must stay distinct.
     */
    int ITEM_TYPE_HEADER = 0;
    int ITEM_TYPE_MENU_OPTION = 1;
    int ITEM_TYPE_RUNSCRIBE_DEVICE = 2;
    int ITEM_TYPE_SUB_HEADER = 3;
    int ITEM_TYPE_DIVIDER = 4;
    int ITEM_TYPE_ADD_DEVICE = 5;
    int ITEM_TYPE_PROFILE = 6;

    int getItemType();
}
