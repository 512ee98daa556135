/*
 * Wraps a DiversionInfo as a diversion list row whose view type id is 5.
 */
package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.diversion.DiversionInfo

class BuddyDiversionView(diversion: DiversionInfo) : BuddyDetailsView(diversion) {

    private val isEnabled = true

    override fun getViewTypeId(): Int =
        5

}
