/*
 * Keeps a listener registered with whichever TelephonyManager is assigned and reinitializes
 * monitors each time that manager reports CONNECTED.
 */
package com.ixdatix.Presentity.telephony

import com.ixdatix.Presentity.core.net.ConnectionStateEventArgs

abstract class TelephonyManagerDataServiceBase: TelephonyManagerEventListener {
    internal var telephonyManager: TelephonyManager? = null
        set(telephonyManager: TelephonyManager?) {
            // Assigning the same manager again does nothing, which avoids a duplicate listener
            // registration, and assigning null only unregisters.
            if (field != telephonyManager) {
                field?.removeEventListener(this)
                field = telephonyManager
                field?.addEventListener(this)
            }
        }

    protected abstract fun reinitMonitors()

    override fun onTelephonyConnectionStateChanged(sender: TelephonyManager, eventArgs: ConnectionStateEventArgs) {
        if (eventArgs.connectionState == TelephonyClientBase.ConnectionState.CONNECTED) {
            reinitMonitors()
        }
    }

    override fun onTelephonyInitialized(sender: TelephonyManager) {
    }
}
