/*
 * Asks for an active call to be moved to the user's mobile, sending the app user's extension, the
 * call id and the literal "Mobile". It reads the reply's address, call id and result by position.
 */
package com.ixdatix.Presentity.telephony.transaction

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.telephony.Call
import kotlin.LazyThreadSafetyMode

class MoveCall(transaction: String, vararg  params: String) : RequestResponseTransaction(transaction, *params) {
    companion object
    {
        const val REQ_NAME = "MoveCall"

        fun createRequest(call: Call) = MoveCall(REQ_NAME,
            PresentityApplication.instance().appUser.extension, call.callId, "Mobile")
    }

    /**
     * Each lazy value is computed on first access and then cached. NONE mode adds no locking, so
     * the first reads belong on one thread.
     */
    val address by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(0) }
    val callId by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(1) }
    val error by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(3) }
    /**
     * The check ignores case, so "SUCCESS" at index 3 also counts.
     */
    val success get() = error.equals("success", true)

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        return MoveCall.REQ_NAME.equals(request.name, true) && this.equalsParam1(request)
    }
}
