/*
 * Holds what ActionPopup reads when it builds a row; its package-private fields are read directly
 * from that class. selected greys the row's text, and first suppresses the divider before the row.
 */
package com.brivato.popup;

import android.graphics.drawable.Drawable;

/**
 * One option of an ActionPopup: its id, title, optional icon, and whether it is already chosen
 * (shown selected, for example a flag the user has set).
 */
public class ActionItem {

    int actionId;
    String title;
    Drawable icon;
    boolean selected;
    boolean first;

    public ActionItem(int actionId, String title, Drawable icon) {
        this(actionId, title, icon, false);
    }

    public ActionItem(int actionId, String title, Drawable icon, boolean selected) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
        this.selected = selected;
    }

    /** The first item of a popup is drawn without the divider above it. */
    public void setFirst(boolean first) {
        this.first = first;
    }
}
