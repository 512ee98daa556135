/*
 * Wraps a UserInfo as the show-more diversions row, view type 7.
 */
package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.data.UserInfo

class BuddyDiversionMoreView(user: UserInfo) : BuddyDetailsView(user) {
    override fun getViewTypeId(): Int {
        return 7
    }
}
