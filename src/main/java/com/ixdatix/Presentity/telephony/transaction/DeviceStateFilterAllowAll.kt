package com.ixdatix.Presentity.telephony.transaction

import com.ixdatix.Presentity.telephony.DeviceStateChangedEventArgs

/**
 * Device state filter that lets every device state through
 */
class DeviceStateFilterAllowAll : DeviceStateFilter {
    /**
     * args is never inspected; use this where no filtering is wanted.
     */
    override fun shouldNotify(args: DeviceStateChangedEventArgs): Boolean {
        // Always notify
        return true
    }
}
