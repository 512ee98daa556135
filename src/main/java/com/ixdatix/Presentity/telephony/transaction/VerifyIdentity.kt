/*
 * Sends an extension, an API ticket (empty when none is given) and a fixed client description,
 * then reads the reply. The reply's third parameter holds the status text that success compares to
 * success ignoring case.
 */
package com.ixdatix.Presentity.telephony.transaction

import com.ixdatix.Presentity.core.ApiTicket

class VerifyIdentity(name: String, vararg params: String)
    : RequestResponseTransaction(name, *params) {

    companion object {
        const val REQ_NAME = "VerifyIdentity"
        const val RESP_NAME = "VerifyIdentityResp"

        fun createRequest(extension: String, ticket: ApiTicket?) : VerifyIdentity {
            return VerifyIdentity(REQ_NAME, extension,
                ticket?.ticket ?: "", "From Presentity app for Android"
            )
        }
    }

    val extension: String
        get() = params[0]

    val ticket: String
        get() = params[1]

    val errorMessage: String
        get() = params[2]

    val success: Boolean
        get() = "success".equals(errorMessage, true)

    /**
     * Unlike the other classes, this checks that this transaction carries the response name and
     * that the extension matches; the request's own name is not examined.
     */
    override fun isResponseToRequest(request: RequestResponseTransaction) =
        RESP_NAME.equals(name, true)
                && equalsParam1(request)
}
