/*
 * Group membership variant of BuddyDetailsView, with view type 8 and a mutable loading flag.
 */
package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.groups.GroupInfo

class BuddyGroupMembershipView (groupInfo: GroupInfo): BuddyDetailsView(groupInfo) {
    var isLoading = false
    override fun getViewTypeId(): Int = 8
    private val isEnabled = true
}
