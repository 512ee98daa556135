/*
 * Wraps a UserInfo as a buddy-details list row whose view type id is 0.
 */
package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.data.UserInfo

class BuddyDetailsUserView(user: UserInfo) : BuddyDetailsView(user) {

    private val isEnabled = true

    override fun getViewTypeId(): Int =
        0
}
