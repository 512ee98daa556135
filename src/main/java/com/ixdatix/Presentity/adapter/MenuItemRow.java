package com.ixdatix.Presentity.adapter;

/**
 * <p>
 * Rows represent selectable List-Rows without any special interaction (like buttons or toggles).
 * </p>
 */
public abstract class MenuItemRow extends InflatableMenuItem {

    /**
     * Passes the layout and view type through unchanged and adds no state.
     */
    public MenuItemRow(final int menuItemLayout, final int itemViewType) {
        super(menuItemLayout, itemViewType);
    }
}
