package com.ixdatix.Presentity.core.net

/**
 * Carries a [ConnectionState] value; only CONNECTED (4) counts as connected.
 */
class ConnectionStateEventArgs(val connectionState: Int) {
    val isConnected: Boolean
        get() = connectionState == ConnectionState.CONNECTED
}
