/*
 * Builds a presence information request for one extension and reads the address and absence reason
 * from the IPSC reply.
 */
package com.ixdatix.Presentity.telephony.transaction

/**
 * This is sent to us by IPSC as a response to a presence information
 * request
 */
class GetPresenceInfo(transaction: String, vararg params: String)
    : RequestResponseTransaction(transaction, *params) {

    val address: String by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(0) }
    /**
     * A '?' in parameter 3 means there is no absence reason and becomes an empty string; any other
     * value is returned as is.
     */
    val absenceReason: String by lazy(LazyThreadSafetyMode.NONE) {
        if ("?".equals(params[3],true)) { "" } else { params[3] }
    }

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        return REQ_NAME.equals(request.name, true)  &&
                equalsParam1(request)
    }

    companion object {
        const val REQ_NAME = "GetPresenceInformation"

        fun createRequest(extension: String) : GetPresenceInfo {
            return GetPresenceInfo(REQ_NAME, extension)
        }
    }
}
