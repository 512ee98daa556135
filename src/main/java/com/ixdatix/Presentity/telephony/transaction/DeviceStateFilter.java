/*
 * Decides, for each device state change, whether a notification should be sent.
 */
package com.ixdatix.Presentity.telephony.transaction;

import com.ixdatix.Presentity.telephony.DeviceStateChangedEventArgs;

public interface DeviceStateFilter {
    boolean shouldNotify(DeviceStateChangedEventArgs deviceStateChangedEventArgs);
}
