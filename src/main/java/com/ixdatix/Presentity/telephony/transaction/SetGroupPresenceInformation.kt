/*
 * Sets the presence mode of a group for an address, sending the address, group id and mode id.
 * Each field of the reply is read once through a lazy value.
 */
package com.ixdatix.Presentity.telephony.transaction

import kotlin.LazyThreadSafetyMode

class SetGroupPresenceInformation(transaction: String, vararg  params: String) : RequestResponseTransaction(transaction, *params) {
    companion object
    {
        const val REQ_NAME = "SetGroupPresenceInformation"

        fun createRequest(address: String, groupId: String, groupModeId: String) =
            SetGroupPresenceInformation(REQ_NAME, address, groupId, groupModeId)
    }

    val address by lazy(LazyThreadSafetyMode.NONE) { params[0] }
    val groupId by lazy(LazyThreadSafetyMode.NONE) { params[1] }
    /**
     * "success" at index 3 is compared ignoring case. The result is computed on first read and
     * kept for the object's life, with no locking.
     */
    val success by lazy(LazyThreadSafetyMode.NONE) { "success".equals(params[3], true) }
    val errorMessage by lazy(LazyThreadSafetyMode.NONE) { params[4] }

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        // As with SetDefaultContext, the request's name must match and both equalsParam1 and
        // equalsParam2 must hold.
        return REQ_NAME.equals(request.name, true) && this.equalsParam1(request) && this.equalsParam2(request)
    }
}
