/*
 * Wraps a device class and its optional call profile as a list item, reporting view type 1 where
 * the call profile item reports 0.
 */
package com.ixdatix.Presentity.callprofiles

import com.ixdatix.Presentity.callhistory.ListViewItemBase
import com.ixdatix.Presentity.telephony.dialing.CallProfile

/**
 * Wrapper to use device class as [ListViewItemBase].
 */
class DeviceListViewItem(internal val device: Device, internal val callProfile: CallProfile?) : ListViewItemBase {

    override fun getId(): Long = -1

    override fun getViewType(): Int = 1

    /**
     * Settable only inside this class, where nothing changes it, so it is always true.
     */
    var enabled: Boolean = true
        private set

}
