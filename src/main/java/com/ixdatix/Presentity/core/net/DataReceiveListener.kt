package com.ixdatix.Presentity.core.net

/**
 * Holds the one callback that receives the text read by a client.
 */
class DataReceiveListener {
    @Volatile
    private var listener: ((String) -> Unit)? = null

    fun setListener(listener: ((String) -> Unit)?) {
        this.listener = listener
    }

    fun onDataReceived(data: String) {
        listener?.invoke(data)
    }
}
