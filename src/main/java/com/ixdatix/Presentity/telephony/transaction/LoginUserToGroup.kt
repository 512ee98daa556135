/*
 * Sends an action for an extension and a group to the IPSC; the reply repeats the extension in
 * parameter 0 and gives the status in parameter 1.
 */
package com.ixdatix.Presentity.telephony.transaction

class LoginUserToGroup(transaction: String, vararg params: String)
    : RequestResponseTransaction(transaction, *params) {

    fun address() : String { return params[0] }

    fun success() : Boolean { return "success".equals(params[1],true) }

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        return REQ_NAME.equals(request.name, true)  && equalsParam1(request)
    }

    companion object {
        const val REQ_NAME = "LoginUserToGroup"

        fun createRequest(extension: String, groupId: String, action: String) : Transaction {
            return LoginUserToGroup(REQ_NAME, extension, groupId, action)
        }
    }
}
