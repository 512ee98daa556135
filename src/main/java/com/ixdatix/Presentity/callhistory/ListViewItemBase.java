/*
 * Lets list items report their view type and a long id.
 */
package com.ixdatix.Presentity.callhistory;

public interface ListViewItemBase {
    int getViewType();

    long getId();
}
