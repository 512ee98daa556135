/*
 * Search result item for an unmonitored group, keyed by the group id, with view type 1 so it
 * differs from the buddy item's 0.
 */
package com.ixdatix.Presentity.search

import com.ixdatix.Presentity.groups.UnmonitoredGroup

class GroupSearchResultViewItem(val groupInfo: UnmonitoredGroup) :
    SearchResultViewItem(groupInfo.id) {
    override fun getViewTypeId() = 1

}
