/*
 * A buddy details view that reports view type id 9.
 */
package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.data.UserInfo

class BuddyActiveStatusView(user: UserInfo) : BuddyDetailsView(user) {
    override fun getViewTypeId(): Int = 9
}
