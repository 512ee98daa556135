/*
 * Requests a transfer between two calls and reads the matching response. The request carries the
 * app user's extension and both call ids, and the response adds a status at index 3, compared to
 * success ignoring case, and an optional error text at index 4.
 */
package com.ixdatix.Presentity.telephony.transaction

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.telephony.Call

class TransferCalls(name: String, vararg params: String)
    : RequestResponseTransaction(name, *params) {

    companion object {
        const val REQ_NAME = "TransferCalls"

        fun createRequest(first: Call, second: Call) : TransferCalls {
            val appUser = PresentityApplication.instance().appUser
            return TransferCalls(REQ_NAME, appUser.extension, first.callId, second.callId)
        }

    }

    val success: Boolean
        get() = params[3].equals("success", true)

    val errorMessage: String
        get() = if(params.count() >= 5) params[4] else ""

    /**
     * Matches on extension and first call id only; the second call id is not compared.
     */
    override fun isResponseToRequest(request: RequestResponseTransaction) =
        REQ_NAME.equals(request.name, true)
                && equalsParam1(request)
                && equalsParam2(request)
}
