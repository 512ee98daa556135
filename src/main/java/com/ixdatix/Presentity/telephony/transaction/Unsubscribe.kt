/*
 * Builds an unsubscribe request for one extension and reads the reply. The reply holds the
 * extension, a status compared to Success ignoring case, and an error description at index 2.
 */
package com.ixdatix.Presentity.telephony.transaction

class Unsubscribe(transaction: String, vararg params: String)
    : RequestResponseTransaction(transaction, *params) {

    companion object {
        const val REQ_NAME = "UnSubscribe"

        fun createRequest(extension: String) : Transaction {
            return Unsubscribe(REQ_NAME, extension)
        }
    }

    val extension: String
        get() = params[0]

    val success: Boolean
        get() = "Success".equals(params[1], true)

    val errorDescription: String
        get() = params[2]

    /**
     * A reply pairs with a request named UnSubscribe for the same extension.
     */
    override fun isResponseToRequest(request: RequestResponseTransaction) =
        REQ_NAME.equals(request.name, true)
                && equalsParam1(request)
}
