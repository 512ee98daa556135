package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.data.UserInfo

class BuddyDiversionMoreView(user: UserInfo) : BuddyDetailsView(user) {
    /**
     * Type id 7 marks the "show more" row and must not clash with the other row type ids.
     */
    override val viewTypeId: Int
        get() {
            return 7
        }
}
