package com.ixdatix.Presentity.search;

/**
 * One row of the search result; subclasses supply only the view type id.
 */
public abstract class SearchResultViewItem {

    private final String id;

    public SearchResultViewItem(final String id) {
	this.id = id;
    }

    public final String getId() {
	return id;
    }

    public abstract int getViewTypeId();
}
