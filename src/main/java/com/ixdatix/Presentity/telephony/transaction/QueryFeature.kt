/*
 * Requests the feature settings for an extension, using "*" to ask for every feature. It reads the
 * reply's address and error field lazily by position.
 */
package com.ixdatix.Presentity.telephony.transaction

import kotlin.LazyThreadSafetyMode

class QueryFeature(transaction: String, vararg  params: String) : RequestResponseTransaction(transaction, *params) {
    companion object
    {
        const val REQ_NAME = "QueryFeature"
        const val FEATURE_ALL = "*"

        fun createRequest(extension: String) = QueryFeature(REQ_NAME, extension, "*")
    }

    val address by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(0) }
    /**
     * Like address, this is cached after the first read; NONE mode does no locking.
     */
    val error by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(3) }

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        return REQ_NAME.equals(request.name, true) && this.equalsParam1(request)
    }
}
