/*
 * Subscribes to an extension's state and turns the reply into device state, diversion state and
 * result. createRequest returns the base Transaction type, so callers get no Subscribe accessors
 * without a cast.
 */
package com.ixdatix.Presentity.telephony.transaction

import com.ixdatix.Presentity.telephony.DiversionState

class Subscribe(transaction: String, vararg  params: String) : RequestResponseTransaction(transaction, *params) {
    companion object
    {
        const val REQ_NAME = "Subscribe"

        fun createRequest(extension: String): Transaction =
            Subscribe(REQ_NAME, extension, "cheap", "From Presentity app for Android")
    }

    val extension get() = params[0]
    // Device state codes: 0 = idle, 2 = busy
    val deviceState: Int get() {
        // Matching ignores case, so "BUSY" gives 2. Any other text, such as "Ringing", throws
        // IllegalArgumentException on every read, so callers of deviceState must expect that.
        val deviceStateString =params[1]
        if ("Idle".equals(deviceStateString, true))
            return 0;

        if ("Busy".equals(deviceStateString, true))
            return 2

        throw IllegalArgumentException("Subscription received invalid device-state: $deviceStateString")
    }
    val diversionState get() = DiversionState.fromString(params[2])
    /**
     * The result sits at index 4 and the description at index 5, after the diversion state at
     * index 2.
     */
    val success get() = "success".equals(params[4], true)
    val errorDescription get() = params[5]

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean
    {
        return REQ_NAME.equals(request.name, true) && this.equalsParam1(request)
    }
}
