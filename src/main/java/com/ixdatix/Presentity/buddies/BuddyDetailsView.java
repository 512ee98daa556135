/*
 * Wraps one item fixed at construction; subclasses supply the view type id it is shown with.
 */
package com.ixdatix.Presentity.buddies;

public abstract class BuddyDetailsView {

    private final Object item;

    public BuddyDetailsView(final Object item) {
	this.item = item;
    }

    public final Object getItem() {
	return item;
    }

    public abstract int getViewTypeId();
}
