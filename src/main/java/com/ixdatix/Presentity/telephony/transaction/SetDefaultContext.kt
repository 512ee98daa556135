/*
 * Sets the default context for a company context in "ClientModeLegacy" mode. It reads the reply's
 * context, result and optional message by position.
 */
package com.ixdatix.Presentity.telephony.transaction

class SetDefaultContext(name: String, vararg  params: String) : RequestResponseTransaction(name, *params) {
    companion object
    {
        const val REQ_NAME = "SetDefaultContext"
        const val RESP_NAME = "SetDefaultContextResp"

        fun createRequest(companyContext: String) = SetDefaultContext(REQ_NAME, companyContext, "ClientModeLegacy")
    }

    val context get() = params[0]
    val success get() = "success".equals(params[3], true)
    /**
     * A reply with only four fields gives an empty message instead of reading index 4.
     */
    val errorMessage get() = if (params.count() >= 5) params[4] else ""

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        // A reply matches only when the request's name matches and both equalsParam1 and
        // equalsParam2 hold, so the name alone is not enough.
        return REQ_NAME.equals(request.name, true) && this.equalsParam1(request) && this.equalsParam2(request)
    }
}
