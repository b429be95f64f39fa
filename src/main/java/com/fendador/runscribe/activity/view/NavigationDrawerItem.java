/*
 * One entry in the navigation drawer list: an id, an item type, title and icon resource ids, an
 * optional subtitle given as a string or a resource, and a visibility flag. The three-argument
 * constructor uses item type 1, and dividerItem uses type 4 with -1 for id, title and icon. Both
 * withSubtitle methods return this so they can be chained after construction.
 */
package com.fendador.runscribe.activity.view;

import android.text.TextUtils;

public class NavigationDrawerItem implements RecyclerViewItem {

  private final int id;
  private final int itemType;
  private final int titleRes;
  private String subtitle;
  private int subtitleRes;
  private final int iconRes;
  private boolean isVisible = true;

  public static NavigationDrawerItem dividerItem() {
    return new NavigationDrawerItem(-1, 4, -1, -1);
  }

  public NavigationDrawerItem(int id, int titleRes, int iconRes) {
    this(id, 1, titleRes, iconRes);
  }

  public NavigationDrawerItem(int id, int itemType, int titleRes, int iconRes) {
    this.id = id;
    this.itemType = itemType;
    this.titleRes = titleRes;
    this.iconRes = iconRes;
  }

  public NavigationDrawerItem withSubtitle(String subtitle) {
    this.subtitle = subtitle;
    return this;
  }

  public NavigationDrawerItem withSubtitle(int subtitleRes) {
    this.subtitleRes = subtitleRes;
    return this;
  }

  public boolean hasSubtitle() {
    // A resource subtitle counts only when its id is positive, so the default 0 means none; a
    // string subtitle counts only when it is non-empty.
    return subtitleRes > 0 || !TextUtils.isEmpty(subtitle);
  }

  public String getSubtitle() {
    return subtitle;
  }

  public int getSubtitleRes() {
    return subtitleRes;
  }

  public int getTitleRes() {
    return titleRes;
  }

  @Override
  public int getItemType() {
    return itemType;
  }

  public int getIconRes() {
    return iconRes;
  }

  public int getId() {
    return id;
  }

  public boolean isVisible() {
    return isVisible;
  }

  /**
   * Returns whether the flag changed: on a visible item the first hide returns true and a second
   * returns false; show mirrors this.
   */
  public boolean hide() {
    if (isVisible) {
      isVisible = false;
      return true;
    }
    return false;
  }

  public boolean show() {
    if (!isVisible) {
      isVisible = true;
      return true;
    }
    return false;
  }
}
