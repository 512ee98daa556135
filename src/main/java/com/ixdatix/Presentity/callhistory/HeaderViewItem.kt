/*
 * Section header row: only a title, with id -1 and view type 0.
 */
package com.ixdatix.Presentity.callhistory

class HeaderViewItem(internal val header: String) : ListViewItemBase {

    override fun getId() = -1L

    override fun getViewType(): Int = 0

}
