package com.ixdatix.Presentity.groups

import com.ixdatix.Presentity.callhistory.ListViewItemBase

/**
 * A row that opens another screen, shown as a title with a description. View type 3.
 */
class MenuItemViewItem(val title: String, val desc: String) : ListViewItemBase {
    override fun getId(): Long = -1

    override fun getViewType(): Int = 3
}
