package com.ixdatix.Presentity.core.net

/**
 * Holds the one callback that is told about a client's connection state changes.
 */
class ConnectionStateListener {
    @Volatile
    private var listener: ((ConnectionStateEventArgs) -> Unit)? = null

    fun setListener(listener: ((ConnectionStateEventArgs) -> Unit)?) {
        this.listener = listener
    }

    fun onConnectionStateChanged(args: ConnectionStateEventArgs) {
        listener?.invoke(args)
    }
}
