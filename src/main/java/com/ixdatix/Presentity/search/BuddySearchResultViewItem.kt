/*
 * Search result item for one buddy, keyed by the user id as a string, with view type 0.
 */
package com.ixdatix.Presentity.search

import com.ixdatix.Presentity.data.UserInfo

class BuddySearchResultViewItem(val userInfo: UserInfo) :
    SearchResultViewItem(userInfo.userId.toString()) {
    override fun getViewTypeId() = 0
}
