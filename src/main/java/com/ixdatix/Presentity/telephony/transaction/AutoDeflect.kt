/*
 * Builds an AutoDeflect request from a call's source extension, its call id and the other party's
 * number. A response matches a request named AutoDeflect when equalsParam1 and equalsParam2 both
 * hold, and success is a case-insensitive "success" at index 3.
 */
package com.ixdatix.Presentity.telephony.transaction

import com.ixdatix.Presentity.telephony.Call

class AutoDeflect(name: String, vararg params: String)
    : RequestResponseTransaction(name, *params) {

    fun getSuccess(): Boolean {
        return params[3].equals("success", ignoreCase = true)
    }

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        val isResponse = REQ_NAME.equals(request.name, ignoreCase = true) && equalsParam1(request) && equalsParam2(request)
        return isResponse
    }

    companion object {
        const val REQ_NAME = "AutoDeflect"

        fun createRequest(call: Call, otherpartyNumber: String): AutoDeflect {
            return AutoDeflect(REQ_NAME, call.source.extension, call.callId, otherpartyNumber)
        }
    }
}
