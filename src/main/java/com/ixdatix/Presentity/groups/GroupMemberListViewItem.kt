/*
 * A group member as a list item of view type 1 and id -1, with a loading flag.
 */
package com.ixdatix.Presentity.groups

import com.ixdatix.Presentity.callhistory.ListViewItemBase

class GroupMemberListViewItem(val value: GroupMemberInfo) : ListViewItemBase {
    var isLoading = false

    override fun getId(): Long = -1

    override fun getViewType(): Int = 1
}
