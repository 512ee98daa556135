/*
 * Header row for buddy details, with a title, an optional target user and view type 4.
 */
package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.data.UserInfo

class BuddyDetailsActionHeaderView(title: String, val targetUser: UserInfo?) : BuddyDetailsView(title) {
    override fun getViewTypeId(): Int = 4
}
