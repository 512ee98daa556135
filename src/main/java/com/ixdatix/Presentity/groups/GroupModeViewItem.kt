package com.ixdatix.Presentity.groups

import com.ixdatix.Presentity.callhistory.ListViewItemBase

/**
 * The group's active mode and where it was set from (for example "Schedule" or "Manual").
 * View type 2 gives it the group mode row in GroupMemberListAdapter.
 */
class GroupModeViewItem(val value: GroupMode, val source: String) : ListViewItemBase {
    override fun getId(): Long = -1

    override fun getViewType(): Int = 2
}
