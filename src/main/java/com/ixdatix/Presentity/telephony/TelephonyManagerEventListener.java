/*
 * Callbacks from a telephony manager, each passed the manager itself, for when it is initialized
 * and when its connection state changes.
 */
package com.ixdatix.Presentity.telephony;

import com.ixdatix.Presentity.core.net.ConnectionStateEventArgs;

public interface TelephonyManagerEventListener {
    void onTelephonyInitialized(TelephonyManager telephonyManager);

    void onTelephonyConnectionStateChanged(TelephonyManager telephonyManager, ConnectionStateEventArgs connectionStateEventArgs);
}
