package com.ixdatix.Presentity.callprofiles

import com.ixdatix.Presentity.callhistory.ListViewItemBase

/**
 * A settings row with a title, a description and a switch, shown as [ListViewItemBase]. The
 * adapter keeps fixed instances and tells them apart by identity.
 */
class SwitchListViewItem(internal val text1: String, internal val text2: String) : ListViewItemBase {

    override fun getId(): Long = -1

    /**
     * View type 2 separates switch rows from header (0) and device (1) rows.
     */
    override fun getViewType(): Int = 2
}
