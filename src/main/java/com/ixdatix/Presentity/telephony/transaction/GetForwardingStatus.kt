/*
 * Models the forwarding-status query for one extension, where createRequest sends only the
 * extension. A reply matches when the names agree and equalsParam1 holds, and its address comes
 * from index 0.
 */
package com.ixdatix.Presentity.telephony.transaction

/**
 + #13   CSTA_GetForwardingStatus(0,"GetForwardingStatus","215","","","","")
+ #20   CSTA_GetForwardingStatusResponse(0,"GetForwardingStatus","215","","","error","No Call Fwd set")
 */
class GetForwardingStatus(transaction: String, vararg params: String)
    : RequestResponseTransaction(transaction, *params) {
    val address by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(0) }

    /**
     * In the response example above, index 4 holds "No Call Fwd set", the text that follows the
     * "error" status at index 3.
     */
    val error by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(4) }

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        val isResponse = REQ_NAME.equals(request.name, ignoreCase = true) &&
            equalsParam1(request)
        return isResponse
    }

    companion object {
        const val REQ_NAME = "GetForwardingStatus"

        fun createRequest(extension: String): GetForwardingStatus {
            return GetForwardingStatus(REQ_NAME, extension)
        }
    }
}
