package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.groups.GroupInfo

/**
 * Group details view that also carries a loading flag.
 */
class BuddyGroupMembershipView (groupInfo: GroupInfo): BuddyDetailsView(groupInfo) {
    var isLoading = false
    override val viewTypeId: Int = 8
    private val isEnabled = true
}
