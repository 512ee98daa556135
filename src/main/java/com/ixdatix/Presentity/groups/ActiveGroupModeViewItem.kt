/*
 * Wraps a GroupMode with selection and loading flags that the adapter changes in place; both start
 * false, and the view type is always 1 and the id always 0.
 */
package com.ixdatix.Presentity.groups

import com.ixdatix.Presentity.callhistory.ListViewItemBase

class ActiveGroupModeViewItem(value: GroupMode) : ListViewItemBase {

    val value: GroupMode
    var isSelected: Boolean
    var isLoading: Boolean
    override fun getViewType(): Int = 1

    override fun getId(): Long = 0

    init {
        this.value = value
        this.isSelected = false
        this.isLoading = false
    }
}
