/*
 * Wraps a call profile as a list item, with a loading flag the adapter toggles.
 */
package com.ixdatix.Presentity.callprofiles

import com.ixdatix.Presentity.callhistory.ListViewItemBase
import com.ixdatix.Presentity.telephony.dialing.CallProfile

/**
 * Container to use call profile as [ListViewItemBase].
 */
class CallProfileListViewItem(internal val value: CallProfile) : ListViewItemBase {

    override fun getId(): Long = -1

    override fun getViewType(): Int = 0

    /**
     * Set while a profile change is pending; the row then shows a spinner instead of the check
     * box.
     */
    var isLoading: Boolean = false
}
