/*
 * Asks the IPSC to hang up one call on an extension, and reads the reply from the same parameter
 * positions.
 */
package com.ixdatix.Presentity.telephony.transaction

import com.ixdatix.Presentity.telephony.TelephonyManagerBase

/*
        params[0] - extension
        params[1] - call ID, or success||failure in the response
        params[2] - error description
     */
class Hangup(transaction: String, vararg params: String)
    : RequestResponseTransaction(transaction, *params) {

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        return REQ_NAME.equals(request.name, true)  &&  equalsParam1(request)
    }

    val address: String
        get() = params[0]

    /**
     * Parameter 1 holds the call ID in a request but the status in a response, so callId is
     * meaningful only on a request and success only on a response.
     */
    val callId: String
        get() = params[1]

    /**
     * True only for "success" in any letter case; any other text counts as failure.
     */
    val success: Boolean
        get() = "success".equals(params[1], true)

    val errorDescription: String
        get() = params[2]

    fun processResponse(tm: TelephonyManagerBase) {
        if(!success) {
            address
            callId
        }
    }

    companion object {
        const val REQ_NAME = "Hangup"

        fun createRequest(address: String, callId: String) : Transaction
            = Hangup(REQ_NAME, address, callId)
    }
}
