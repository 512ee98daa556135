package com.ixdatix.Presentity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An MenuItem, which inflates a layout.
 */
public abstract class InflatableMenuItem extends MenuItem {

    private final int itemViewType;

    private final int menuItemLayout;

    /**
     * The layout and view type are set once here and never change.
     */
    public InflatableMenuItem(final int menuItemLayout, final int itemViewType) {
        this.menuItemLayout = menuItemLayout;
        this.itemViewType = itemViewType;
    }

    /**
     * Final, so subclasses cannot report a type other than the constructor value.
     */
    public final int getItemViewType() {
        return itemViewType;
    }

    public final int getMenuItemLayout() {
        return menuItemLayout;
    }

    /**
     * Rows are enabled unless a subclass overrides this.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Check if the provided view matches the current menu item layout and reuse it to insert new values.
     * Only if the convert view isn't null and fits the specified type requirement, it will be reused.
     */
    public abstract View getView(LayoutInflater layoutInflater, View convertView, ViewGroup parent);
}
