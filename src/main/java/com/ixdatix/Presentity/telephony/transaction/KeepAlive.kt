/*
 * Sends an "Alive" heartbeat; a transaction counts as its reply only when its own name is
 * "AliveResp", whatever the request.
 */
package com.ixdatix.Presentity.telephony.transaction

class KeepAlive(name: String, vararg params: String) : RequestResponseTransaction(name, *params) {

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        return RESP_NAME.equals(name, true)
    }

    companion object {
        const val REQ_NAME = "Alive"
        const val RESP_NAME = "AliveResp"

        fun createRequest() : KeepAlive = KeepAlive(REQ_NAME)
    }
}
