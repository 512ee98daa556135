/*
 * Sends the same extension, group and action as LoginUserToGroup under its own name, but the reply
 * also echoes the group ID in parameter 1, which moves the status to parameter 2.
 */
package com.ixdatix.Presentity.telephony.transaction

class LoginUserToGroupV2(transaction: String, vararg params: String)
    : RequestResponseTransaction(transaction, *params) {

    fun address() : String { return params[0] }

    fun groupId() : String { return params[1] }

    /**
     * True only for "success" in any letter case; any other text counts as failure.
     */
    fun success() : Boolean { return "success".equals(params[2],true) }

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        return REQ_NAME.equals(request.name, true)  && equalsParam1(request)
    }

    companion object {
        const val REQ_NAME = "LoginUserToGroupV2"

        fun createRequest(extension: String, groupId: String, action: String) : Transaction {
            return LoginUserToGroupV2(REQ_NAME, extension, groupId, action)
        }
    }
}
